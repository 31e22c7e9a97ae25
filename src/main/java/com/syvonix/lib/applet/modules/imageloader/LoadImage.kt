package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runAsync
import java.net.URL

/**
 * Shows the image at [url] (a web or file address) in [imageView] once it is loaded; a blank url or
 * an image that cannot be read leaves the view as it is.
 */
fun Context.loadImage(imageView: ImageView, url: String?) {
    if (url.isNullOrBlank()) return
    runAsync {
        val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
        if (bitmap != null) imageView.post { imageView.setImageBitmap(bitmap) }
    }
}
