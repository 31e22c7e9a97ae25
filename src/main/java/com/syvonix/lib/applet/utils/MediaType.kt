/*
 * Maps each media kind saveToPublicDir can store to its collection uri; images are the only kind.
 */
package com.syvonix.lib.applet.utils

import android.net.Uri
import android.provider.MediaStore

/**
 * A kind of media in the shared media store, with the collection it goes to.
 */
enum class MediaType(val contentUri: Uri) {
    IMAGE(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
}
