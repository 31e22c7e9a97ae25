/*
 * Adaptive layout that, outside fullscreen, locks the activity to portrait after the base
 * orientation step.
 */
package com.syvonix.lib.applet.adaptive.portrait

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.adaptive.AdaptiveLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity

class PortraitAdaptiveLayout(activity: FinAppHomeActivity): AdaptiveLayout(activity) {

    override fun applyOrientation() {
        super.applyOrientation()
        // In fullscreen the requested orientation is left as it is.
        if (!isFullscreen) {
            currentActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
