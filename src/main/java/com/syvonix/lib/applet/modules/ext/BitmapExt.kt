/*
 * Draws a view into a new bitmap. Also shrinks an image file to a byte limit by re-encoding it in
 * memory until it fits and then writing the file once.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * A picture of the view as it is drawn now, at its size. With fillColor, what the view leaves
 * transparent comes out white.
 */
fun captureBitmap(view: View, fillColor: Boolean): Bitmap {
    // A view that is not laid out yet has size 0, which createBitmap rejects, so the bitmap is at
    // least 1×1.
    val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    if (fillColor) {
        canvas.drawColor(Color.WHITE)
    }
    view.draw(canvas)
    return bitmap
}

/**
 * Writes the image in srcPath to dstPath in format, at most maxBytes long: a JPEG loses quality
 * first, then both formats are scaled down. A file already small enough is left as it is; false
 * when the image cannot be read.
 */
fun compressBitmapFile(srcPath: String, dstPath: String, format: Bitmap.CompressFormat, maxBytes: Long): Boolean {
    // Nothing is written to dstPath here; true only means the source already fits.
    if (File(srcPath).length() <= maxBytes) return true
    var bitmap = BitmapFactory.decodeFile(srcPath) ?: return false
    var quality = 90
    while (true) {
        val out = ByteArrayOutputStream()
        bitmap.compress(format, quality, out)
        // Reaching a 1-pixel side also ends the loop, so the bytes written may still exceed
        // maxBytes.
        if (out.size() <= maxBytes || bitmap.width <= 1 || bitmap.height <= 1) {
            File(dstPath).writeBytes(out.toByteArray())
            return true
        }
        // A JPEG tries quality 90, 80, 70, 60 and 50, then shrinks to 4/5 per pass at 50. Other
        // formats shrink from the first pass, for example 1000×800 to 800×640.
        if (format == Bitmap.CompressFormat.JPEG && quality > 50) {
            quality -= 10
        } else {
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5, true)
        }
    }
}
