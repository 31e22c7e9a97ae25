/*
 * Checks two info events that answer synchronously: getSuperviseInfo reports the host package
 * unless the config disables it, and getNonBusinessDomainHtmlParams names the applet.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.client.FinAppConfig
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class InfoApisTest {

    @Test
    fun superviseInfoIsCollectedUnlessTheConfigDisablesIt() {
        // Runs AsyncTask work inline, so any collection the event starts finishes inside call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run)
        val info = JSONObject(AppletRun().call("getSuperviseInfo")!!)
        assertEquals("getSuperviseInfo:ok", info.getString("errMsg"))
        assertEquals("com.syvonix.lib.applet", info.getString("packageName"))
        val disabled = AppletRun(FinAppConfig().apply { isDisableGetSuperviseInfo = true })
        // With isDisableGetSuperviseInfo set, the event fails with disabled and collects nothing.
        assertEquals("""{"errMsg":"getSuperviseInfo:fail disabled"}""", disabled.call("getSuperviseInfo"))
    }

    @Test
    fun nonBusinessDomainParamsNameTheApplet() {
        assertEquals("""{"appName":"Demo","errMsg":"getNonBusinessDomainHtmlParams:ok"}""", AppletRun().call("getNonBusinessDomainHtmlParams"))
    }
}
