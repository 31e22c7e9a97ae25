/*
 * Checks what TbsChecker logs when it probes for the X5 core, and what pages fall back to when no
 * core is found.
 */
package com.syvonix.lib.applet.tbs

import android.graphics.Rect
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppConfig
import com.tencent.smtt.sdk.X5WebViewExtension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TbsCheckerTest {

    private fun probes() = ShadowLog.getLogsForTag("TbsChecker").map { it.msg }

    @Test
    fun withoutAnX5CoreTheAppletsPagesRunInTheSystemWebViewWithNoSameLayerWidgets() {
        val run = AppletRun()
        // Without a core the probes log, in order, that TBS is enabled, that the SDK is present
        // and that the core version is 0.
        assertEquals(listOf("disableTbs = false", "hasTbs = true", "tbsVersion: 0"), probes())
        val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore.pageWebView
        assertTrue(page is android.webkit.WebView)
        // The page is a system WebView, and embedding a canvas through the X5 extension gives
        // null.
        assertNull(X5WebViewExtension.of(page).embed("canvas", mapOf("data" to """{"canvasId":"c1"}"""), Rect(0, 0, 10, 10)))
    }

    @Test
    fun disabledTbsIsRefusedBeforeTheSdkIsProbed() {
        // With TBS disabled in the config, only the first probe line is logged.
        AppletRun(FinAppConfig().apply { isDisableTbs = true })
        assertEquals(listOf("disableTbs = true"), probes())
    }
}
