package com.syvonix.lib.applet.camera.capture.result

import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import java.io.File

/**
 * Reads the photo a camera capture answered with.
 */
object PhotoResultParser {

    /** The captured file, or null when the answer names none. */
    @JvmStatic
    fun parsePhoto(data: Intent?): File? = data?.getStringExtra(EasyCameraActivity.EXTRA_PATH)?.let { File(it) }
}
