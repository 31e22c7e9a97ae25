/*
 * Exposes Bitmap.recycle as a function value, releasing each passed bitmap's pixels.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap

internal object BitmapRecycler : (Bitmap) -> Unit {

    override fun invoke(bitmap: Bitmap) {
        bitmap.recycle()
    }

}
