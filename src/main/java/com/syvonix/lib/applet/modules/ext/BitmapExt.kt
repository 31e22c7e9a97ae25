package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

/**
 * A picture of the view as it is drawn now, at its size. With fillColor, what the view leaves
 * transparent comes out white.
 */
fun captureBitmap(view: View, fillColor: Boolean): Bitmap {
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    if (fillColor) {
        canvas.drawColor(Color.WHITE)
    }
    view.draw(canvas)
    return bitmap
}
