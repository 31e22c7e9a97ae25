/*
 * Crops a region from the canvas bitmap, scales it to the destination size and writes it as PNG or
 * JPEG into a timestamped file in tempDir, returning that file. It runs as a function of a
 * TaskContext, which it does not use.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import com.syvonix.lib.applet.modules.ext.DirUtils
import com.syvonix.lib.applet.utils.TaskContext
import java.io.File
import java.io.FileOutputStream

internal class TempFileWriter(
    private val canvasBmp: Bitmap,
    private val xInPx: Int,
    private val yInPx: Int,
    private val widthInPx: Int,
    private val heightInPx: Int,
    private val destWidthInPx: Int,
    private val destHeightInPx: Int,
    private val tempDir: File,
    private val fileType: String,
    private val isPng: IsPngCheck,
    private val qualityInt: Int
) : Function1<TaskContext, File> {

    override fun invoke(it: TaskContext): File {
        // Width and height are clamped to what fits past the origin, e.g. x 50 with width 300 on a
        // 200-pixel-wide bitmap crops 150.
        val croppedBitmap = Bitmap.createBitmap(
            canvasBmp,
            xInPx,
            yInPx,
            Math.min(widthInPx, canvasBmp.width - xInPx),
            Math.min(heightInPx, canvasBmp.height - yInPx),
            null,
            true
        )

        val scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, destWidthInPx, destHeightInPx, true)
        DirUtils.createDirs(tempDir)

        val file = File(
            tempDir,
            "tmp_${System.currentTimeMillis()}.${fileType}"
        )

        val compressFormat = if (isPng()) {
            Bitmap.CompressFormat.PNG
        } else {
            Bitmap.CompressFormat.JPEG
        }

        val fileOutputStream = FileOutputStream(file)
        // Quality matters only for JPEG; Android ignores it for lossless PNG.
        scaledBitmap.compress(compressFormat, qualityInt, fileOutputStream)
        fileOutputStream.flush()
        fileOutputStream.close()

        // The source canvas bitmap is recycled too, so it cannot be drawn or read after this call.
        canvasBmp.recycle()
        croppedBitmap.recycle()
        scaledBitmap.recycle()
        return file
    }
}
