/*
 * Listens to every layout pass of the window's content view and forwards only real size changes,
 * as width and height in pixels, to the updater that sizes the root to the ratio.
 */
package com.syvonix.lib.applet.adaptive.ratio

import android.view.View
import com.syvonix.lib.applet.adaptive.AdaptiveLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.PhysicalSize

/**
 * Keeps the root at the width-to-height [ratio] inside the window's content, centred: each change
 * of the content's size goes to [SizeUpdater], which sizes the root for [mode] ("landscape",
 * "auto", else portrait) and the screen's orientation.
 */
class RatioAdaptiveLayout(activity: FinAppHomeActivity, val mode: String, val ratio: PhysicalSize) : AdaptiveLayout(activity) {

    val container: View
        get() = appHomeActivity.findViewById(android.R.id.content)

    /**
     * A Configuration orientation constant, read again at each access, so it follows the current
     * configuration.
     */
    val orientation: Int
        get() = appHomeActivity.resources.configuration.orientation

    private val onContentSizeChanged: (Int, Int) -> Unit = SizeChangeForwarder(SizeUpdater(this))

    init {
        // A pass that only moves the view is skipped: bounds going from 0..1080 to 10..1090 keep
        // width 1080. A height going from 1920 to 2000 forwards (1080, 2000).
        container.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                onContentSizeChanged(right - left, bottom - top)
            }
        }
    }
}
