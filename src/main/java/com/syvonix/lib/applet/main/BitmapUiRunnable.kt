/*
 * UI-thread step that passes the loaded bitmap and the callback's key to onLoaded.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap

internal class BitmapUiRunnable(
        val loader: BitmapLoadCallback,
        val bitmap: Bitmap
) : Runnable {
    override fun run() {
        loader.onLoaded.invoke(loader.key, bitmap)
    }
}
