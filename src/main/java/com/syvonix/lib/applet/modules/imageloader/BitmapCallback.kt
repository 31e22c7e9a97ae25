package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Told the outcome of an [ImageLoader] load as a bitmap.
 */
interface BitmapCallback {
    fun onLoadSuccess(bitmap: Bitmap)

    fun onLoadFailure()
}
