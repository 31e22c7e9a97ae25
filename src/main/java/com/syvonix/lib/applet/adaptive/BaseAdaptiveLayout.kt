/*
 * Holds the activity that an adaptive layout fits to the device. Subclasses get the activity and a
 * check of its window's fullscreen flag.
 */
package com.syvonix.lib.applet.adaptive

import android.app.Activity
import android.view.WindowManager

/**
 * How an applet's activity adapts its layout and orientation to the device.
 */
abstract class BaseAdaptiveLayout(val currentActivity: Activity) {

    /**
     * The infix and binds tighter than !=, so this tests whether the FLAG_FULLSCREEN bit is set in
     * the window's flags.
     */
    val isFullscreen: Boolean
        get() = currentActivity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /** Watches the loading page and the app config from the start of the launch. */
    abstract fun setupLoading()
}
