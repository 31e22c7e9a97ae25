package com.syvonix.lib.applet.api

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UiApisTest {

    /** A host's profile handler, named by class in the config. */
    class Profiles : IUserProfileHandler {
        override fun getUserProfileWithAppletInfo(context: Context, finAppletInfo: FinAppInfo, finCallback: IUserProfileHandler.UserProfileCallback) =
            finCallback.onSuccess(JSONObject().put("nickName", "Ann").put("app", finAppletInfo.appId))
    }

    private fun AppletRun.answerScope(allow: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (allow) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    private fun AppletRun.callAsked(event: String, params: String, allow: Boolean): String {
        call(event, params)
        answerScope(allow)
        return lastJs.substringAfter(",").removeSuffix(")")
    }

    @Test
    fun menuButtonBoundsComeFromTheCapsule() {
        val result = JSONObject(AppletRun().call("getMenuButtonBoundingClientRect")!!)
        val rect = result.getJSONObject("vertical")
        assertTrue("$result", rect.getInt("width") > 0 && rect.getInt("height") > 0)
        assertEquals(rect.getInt("left") + rect.getInt("width"), rect.getInt("right"))
        assertEquals(rect.getInt("width"), result.getJSONObject("horizontal").getInt("width"))
    }

    @Test
    fun alertBeforeUnloadIsSetOnThePageByWebviewId() {
        val run = AppletRun()
        val page = run.activity.getCurrentPage()!!
        assertEquals("""{"errMsg":"enableAlertBeforeUnload:ok"}""", run.call("enableAlertBeforeUnload", """{"webviewId":${page.pageId},"message":"Leave?"}"""))
        assertEquals("Leave?", page.alertBeforeUnloadMessage)
        assertEquals("""{"errMsg":"disableAlertBeforeUnload:ok"}""", run.call("disableAlertBeforeUnload", """{"webviewId":${page.pageId}}"""))
        assertNull(page.alertBeforeUnloadMessage)
        assertEquals("""{"errMsg":"disableAlertBeforeUnload:fail"}""", run.call("disableAlertBeforeUnload", """{"webviewId":-5}"""))
    }

    @Test
    fun openTypeButtonsAskTheScopeAndTheHost() {
        val run = AppletRun()
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail user deny"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", false))
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", true))
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail"}""", run.call("buttonOpenTypeEvent", """{"method":"contact"}"""))
        run.call("buttonOpenTypeEvent", """{"method":"share"}""")
        assertTrue(run.lastJs, run.lastJs.startsWith("ServiceJSBridge.subscribeHandler('onShareAppMessage',{\"from\":\"button\"}"))
    }

    @Test
    fun userProfileComesFromTheHostHandlerAfterTheScope() {
        val run = AppletRun(FinAppConfig().apply { userProfileHandlerClass = Profiles::class.java.name })
        assertEquals("""{"errMsg":"getUserProfile:fail auth deny"}""", run.callAsked("getUserProfile", "{}", false))
        assertEquals("""{"nickName":"Ann","app":"app1","errMsg":"getUserProfile:ok"}""", run.callAsked("getUserProfile", "{}", true))
    }

    @Test
    fun userProfileWithoutHandlerIsUnimplemented() {
        assertEquals("""{"errMsg":"getUserProfile:fail unimplemented"}""", AppletRun().callAsked("getUserProfile", "{}", true))
    }
}
