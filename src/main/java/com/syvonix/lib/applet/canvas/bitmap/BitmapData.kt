/*
 * Pairs a bitmap with a byte buffer of its pixels; width and height default to the bitmap's own
 * size.
 */
package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap
import java.nio.ByteBuffer

/**
 * Pixels read from a canvas: the bitmap and its RGBA bytes.
 */
interface BitmapData {

    val bitmap: Bitmap

    val byteBuffer: ByteBuffer

    val width: Int
        get() = bitmap.width

    val height: Int
        get() = bitmap.height
}
