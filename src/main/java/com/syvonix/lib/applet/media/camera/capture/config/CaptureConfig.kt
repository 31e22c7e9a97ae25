/*
 * Holds one shared config: getInstance always returns the same instance, whatever context it gets.
 * So one capture's settings stay for the next until they are overwritten, and the activity is held
 * weakly so the config does not keep it alive.
 */
package com.syvonix.lib.applet.media.camera.capture.config

import android.app.Activity
import android.content.Context
import java.lang.ref.WeakReference

/**
 * What the next camera capture takes and where it stores it; one config is shared by the builder
 * that fills it and the capture activity that reads it.
 */
class CaptureConfig private constructor() {

    /** The folder the captured file goes to. */
    var storedDirPath: String = ""

    /** "IMAGE" for a photo. */
    var captureType: String = "IMAGE"

    var limit: Int = 1

    /** Whether the front camera is asked for. */
    var flag: Boolean = false

    private var activity: WeakReference<Activity>? = null

    /** The activity the capture result goes back to. */
    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    companion object {
        private val instance = CaptureConfig()

        @JvmStatic
        fun getInstance(context: Context): CaptureConfig = instance
    }
}
