package com.syvonix.lib.applet.modules.ext

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Reads images from files.
 */
object BitmapUtil {

    /** The image in [file], or null when it is missing or not an image. */
    @JvmStatic
    fun decodeFile(file: File, options: BitmapFactory.Options?): Bitmap? =
        if (file.isFile) BitmapFactory.decodeFile(file.absolutePath, options) else null
}
