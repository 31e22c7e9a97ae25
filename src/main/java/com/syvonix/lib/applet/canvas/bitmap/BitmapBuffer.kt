/*
 * Exposes a bitmap's pixels as a direct ByteBuffer, copied once on first access, so later bitmap
 * edits are not reflected.
 */
package com.syvonix.lib.applet.canvas.bitmap

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.util.UUID

/**
 * 将 Bitmap 的像素数据包装为 ByteBuffer
 */
class BitmapBuffer(override val bitmap: Bitmap) : BitmapData {

    private val seq = UUID.randomUUID().toString()

    override val byteBuffer: ByteBuffer by lazy {
        ByteBuffer.allocateDirect(bitmap.byteCount).also {
            bitmap.copyPixelsToBuffer(it)
        }
    }
}
