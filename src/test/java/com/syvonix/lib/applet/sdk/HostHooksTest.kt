package com.syvonix.lib.applet.sdk

import android.view.View
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostHooksTest {

    /** A host's app.json handler, named by class in the config. */
    class AppJsons : IAppJsonHandler {
        override fun onAppJsonInit(appInfo: FinAppInfo, appJson: String) {
            received = appInfo.appId + " " + appJson
        }
    }

    companion object {
        var received: String? = null
    }

    @Test
    fun hostAppJsonHandlerGetsTheAppJsonTheServiceStartedWith() {
        received = null
        AppletRun(FinAppConfig().apply { appJsonHandlerClass = AppJsons::class.java.name })
        assertEquals("""app1 {"pages":["pages/index/index"]}""", received)
    }

    @Test
    fun capsuleMoreButtonTogglesThePagesDefaultMoreMenu() {
        val run = AppletRun()
        val page = run.activity.getCurrentPage()!!
        val handler = CapsuleHandler.MoreButtonClickHandler(run.activity)
        handler.changeDefaultMoreMenuVisibility()
        val menu = (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<MoreMenu>().single()
        assertEquals(View.VISIBLE, menu.visibility)
        handler.changeDefaultMoreMenuVisibility()
        assertEquals(View.GONE, menu.visibility)
    }
}
