package com.syvonix.lib.applet.tbs

import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TbsCheckerTest {

    private fun probes() = ShadowLog.getLogsForTag("TbsChecker").map { it.msg }

    @Test
    fun withoutAnX5CoreTheAppletsPagesRunInTheSystemWebView() {
        val run = AppletRun()
        assertFalse(TbsChecker().canUseTbs(run.activity, FinAppClient.finAppConfig))
        assertEquals(listOf("disableTbs = false", "hasTbs = true", "tbsVersion: 0"), probes())
        val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore.pageWebView
        assertTrue(page is android.webkit.WebView)
    }

    @Test
    fun disabledTbsIsRefusedBeforeTheSdkIsProbed() {
        val run = AppletRun(FinAppConfig().apply { isDisableTbs = true })
        assertFalse(TbsChecker().canUseTbs(run.activity, FinAppClient.finAppConfig))
        assertEquals(listOf("disableTbs = true"), probes())
    }
}
