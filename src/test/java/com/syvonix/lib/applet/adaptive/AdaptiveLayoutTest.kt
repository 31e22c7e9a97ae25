/*
 * Checks that a loading failure is reported each time the failure layout becomes visible on a
 * global layout pass, not just the first time.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import com.syvonix.lib.applet.api.AppletRun
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdaptiveLayoutTest {

    @Test
    fun aFailureShownAgainAfterAHiddenRetryIsReportedAgain() {
        val run = AppletRun()
        var errors = 0
        val layout = object : AdaptiveLayout(run.activity) {
            override fun onLoadingError() {
                errors++
            }
        }
        layout.setupLoading()
        val page = layout.loadingPage
        // The page is attached if needed, so it sits in a view tree that layout can be dispatched
        // to.
        if (page.parent == null) layout.rootLayout.addView(page)
        for (visibility in listOf(View.VISIBLE, View.GONE, View.VISIBLE)) {
            page.failureLayout.visibility = visibility
            page.viewTreeObserver.dispatchOnGlobalLayout()
        }
        // Visible, hidden, then visible again gives two errors.
        assertEquals(2, errors)
    }
}
