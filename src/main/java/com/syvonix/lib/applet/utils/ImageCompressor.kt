/*
 * Decodes an image file at a power-of-two sample size, scales it to the exact requested size and
 * writes it compressed.
 */
package com.syvonix.lib.applet.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Writes images at a new size and quality.
 */
object ImageCompressor {

    /**
     * Decodes srcPath, scales it to width x height and writes it to dstPath in format at quality
     * (0-100); false when the image cannot be read or written.
     */
    @JvmStatic
    fun compress(srcPath: String, dstPath: String, width: Int, height: Int, format: Bitmap.CompressFormat, quality: Int): Boolean {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(srcPath, bounds)
            var sample = 1
            // Doubles the sample while both sides stay at least the target size: 4000x3000 to
            // 500x400 stops at 4, so 1000x750 is decoded.
            while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            val decoded = BitmapFactory.decodeFile(srcPath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return false
            // The aspect ratio is not kept; the result is exactly width by height.
            val scaled = Bitmap.createScaledBitmap(decoded, width, height, true)
            // Returns whatever compress reports.
            File(dstPath).outputStream().use { scaled.compress(format, quality, it) }
        } catch (e: Exception) {
            false
        } catch (e: OutOfMemoryError) {
            false
        }
    }
}
