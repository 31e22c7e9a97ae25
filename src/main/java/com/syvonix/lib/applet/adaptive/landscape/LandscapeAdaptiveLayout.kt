/*
 * Adaptive layout that, outside fullscreen, lets the user's orientation setting decide after the
 * base orientation step.
 */
package com.syvonix.lib.applet.adaptive.landscape

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.adaptive.AdaptiveLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity

class LandscapeAdaptiveLayout(activity: FinAppHomeActivity): AdaptiveLayout(activity) {

    override fun applyOrientation() {
        super.applyOrientation()
        // In fullscreen the requested orientation is left as it is.
        if (!isFullscreen) {
            currentActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }
    }
}
