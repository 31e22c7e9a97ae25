/*
 * Receives a bitmap from the image loader and passes it, with this callback's key, to onLoaded on
 * the container activity's UI thread through BitmapUiRunnable. A failed load does nothing.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback

class BitmapLoadCallback(
        val container: FinAppletContainer,
        val onLoaded: (String, Bitmap) -> Unit,
        val key: String
) : BitmapCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        container.activity.runOnUiThread(BitmapUiRunnable(this, bitmap))
    }

    override fun onLoadFailure() {}
}
