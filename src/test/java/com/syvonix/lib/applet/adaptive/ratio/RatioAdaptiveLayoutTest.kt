/*
 * Checks that a RatioAdaptiveLayout for PhysicalSize(4, 3) in portrait sizes and centres its root
 * when its container is laid out.
 */
package com.syvonix.lib.applet.adaptive.ratio

import android.view.ViewGroup
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.utils.PhysicalSize
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatioAdaptiveLayoutTest {

    @Test
    fun theRootTakesTheRatioCentredInTheContentWhenItsSizeChanges() {
        val run = AppletRun()
        val layout = RatioAdaptiveLayout(run.activity, "portrait", PhysicalSize(4, 3))
        layout.container.layout(0, 0, 700, 800)
        val lp = layout.rootLayout.layoutParams as ViewGroup.MarginLayoutParams
        // In a 700 by 800 area the height is the limit: 800 high gives 600 wide, which leaves 50
        // on each side.
        assertEquals(listOf(600, 800, 50, 0), listOf(lp.width, lp.height, lp.leftMargin, lp.topMargin))
    }
}
