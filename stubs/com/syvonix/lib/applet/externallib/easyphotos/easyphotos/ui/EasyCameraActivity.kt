// Stands in for the repackaged easyphotos camera activity, which no registry serves: it takes
// the picture with the system camera app and stores it as a JPEG in the capture config's folder.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import com.syvonix.lib.applet.media.camera.capture.config.CaptureConfig
import java.io.File

/**
 * Takes one photo and answers RESULT_OK with its path under [EXTRA_PATH], or RESULT_CANCELED.
 */
class EasyCameraActivity : Activity() {

    /** Told when the open capture activity has gone. */
    interface d_2 {
        fun a()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        open = true
        if (savedInstanceState != null) return
        try {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE)
        } catch (e: ActivityNotFoundException) {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val bitmap = data?.extras?.get("data") as? Bitmap
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && bitmap != null) {
            val dir = File(CaptureConfig.getInstance(this).storedDirPath).apply { mkdirs() }
            val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(EXTRA_PATH, file.absolutePath))
        }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        open = false
        pending?.a()
        pending = null
    }

    companion object {
        const val EXTRA_PATH = "path"
        private const val REQUEST_CAPTURE = 1

        private var open = false
        private var pending: d_2? = null

        /** Whether a capture activity is still open. */
        @JvmStatic
        fun c(): Boolean = open

        /** Keeps [callback] for when the open capture activity goes. */
        @JvmStatic
        fun a(callback: d_2) {
            pending = callback
        }
    }
}
