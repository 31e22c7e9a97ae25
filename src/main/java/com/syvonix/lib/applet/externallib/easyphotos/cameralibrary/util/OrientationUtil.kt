/*
 * Maps the default display's rotation constant to 90, 180 or 270 degrees; ROTATION_0 and any other
 * value give 0.
 */
package com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.util

import android.app.Activity
import android.view.Surface

/**
 * The screen's rotation in degrees.
 */
object OrientationUtil {

    @Suppress("DEPRECATION")
    fun getOrientationDegrees(activity: Activity): Int = when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }
}
