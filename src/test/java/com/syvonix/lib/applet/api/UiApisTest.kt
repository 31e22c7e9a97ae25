/*
 * Exercises the applet's UI and host-facing calls: menu button bounds, alert-before-unload, button
 * open-type events, sharing and user profile. Host handlers are named in FinAppConfig. Host
 * records what each call hands it in a companion list, which hostRun clears, and answers through
 * the callback at once. Calls that need a scope show an AlertDialog. callAsked answers the latest
 * dialog and returns the callback's JSON, so the dialog must be showing before it is answered.
 */
package com.syvonix.lib.applet.api

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.IpcRequest
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.sdk.api.IHostApiHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UiApisTest {

    /** A host's profile handler, named by class in the config. */
    class Profiles : IUserProfileHandler {
        /**
         * Answers synchronously with a profile that includes the app id, so the test can see which
         * applet asked.
         */
        override fun getUserProfileWithAppletInfo(context: Context, finAppletInfo: FinAppInfo, finCallback: IUserProfileHandler.UserProfileCallback) =
            finCallback.onSuccess(JSONObject().put("nickName", "Ann").put("app", finAppletInfo.appId))
    }

    /** A host's handler of the applet's host calls, named by class in the config: it keeps what each call is given and answers. */
    class Host : IHostApiHandler {
        /**
         * Records the call so a test can prove the host was not reached when the scope was denied.
         */
        override fun getPhoneNumber(callback: IpcRequest.Callback?) {
            given += "phone"
            callback!!.onSuccess("""{"phoneNumber":"555"}""")
        }

        override fun chooseAvatar(callback: IpcRequest.Callback?) = callback!!.onSuccess("""{"avatarUrl":"a.png"}""")
        override fun launchApp(appParameter: String?) = given.add("launch $appParameter")
        override fun contact(params: String) = given.add(params)
        /**
         * Keeps the params and the bitmap it was given, then answers with null data.
         */
        override fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IpcRequest.Callback) {
            given += params
            shared = bitmap
            callback.onSuccess(null)
        }

        companion object {
            val given = mutableListOf<String>()
            var shared: Bitmap? = null
        }
    }

    /**
     * Clears the companion list after the run is built, so entries from earlier tests do not leak
     * in.
     */
    private fun hostRun() = AppletRun(FinAppConfig().apply { hostApiHandlerClass = Host::class.java.name }).also { Host.given.clear() }

    /**
     * Presses the positive or negative button of the latest scope dialog, then idles so the answer
     * reaches the bridge.
     */
    private fun AppletRun.answerScope(allow: Boolean) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(if (allow) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /**
     * Returns only the callback's JSON argument: the text after the first comma, without the
     * closing parenthesis.
     */
    private fun AppletRun.callAsked(event: String, params: String, allow: Boolean): String {
        call(event, params)
        answerScope(allow)
        return lastJs.substringAfter(",").removeSuffix(")")
    }

    @Test
    fun menuButtonBoundsComeFromTheCapsule() {
        // Both rects must have a positive width and height, right must equal left plus width, and
        // the vertical and horizontal rects share one width.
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
        // webviewId is the current page's pageId; an id with no page, such as -5, makes disable
        // fail.
        assertEquals("""{"errMsg":"enableAlertBeforeUnload:ok"}""", run.call("enableAlertBeforeUnload", """{"webviewId":${page.pageId},"message":"Leave?"}"""))
        assertEquals("Leave?", page.alertBeforeUnloadMessage)
        assertEquals("""{"errMsg":"disableAlertBeforeUnload:ok"}""", run.call("disableAlertBeforeUnload", """{"webviewId":${page.pageId}}"""))
        assertNull(page.alertBeforeUnloadMessage)
        assertEquals("""{"errMsg":"disableAlertBeforeUnload:fail"}""", run.call("disableAlertBeforeUnload", """{"webviewId":-5}"""))
    }

    @Test
    fun withoutHostHandlerTheHostCallsFail() {
        val run = AppletRun()
        // With no host handler, a denied scope gives user deny, while an allowed scope still gives
        // a bare fail.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail user deny"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", false))
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", true))
        // contact shows no scope dialog and fails at once without a host handler.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail"}""", run.call("buttonOpenTypeEvent", """{"method":"contact"}"""))
        // shareAppMessage still answers ok without a host handler, yet nothing is logged as
        // applet_share under EventRecorder.
        assertEquals("""{"errMsg":"shareAppMessage:ok"}""", run.call("shareAppMessage", """{"title":"Hi"}"""))
        assertTrue(ShadowLog.getLogsForTag("EventRecorder").none { it.msg.startsWith("applet_share") })
        // A share button event sends onShareAppMessage to the service with from set to button.
        run.call("buttonOpenTypeEvent", """{"method":"share"}""")
        assertTrue(run.lastJs, run.lastJs.startsWith("ServiceJSBridge.subscribeHandler('onShareAppMessage',{\"from\":\"button\"}"))
    }

    @Test
    fun phoneNumberComesFromTheHostOnlyAfterTheScope() {
        val run = hostRun()
        // A denied scope must never reach the host, so given stays empty; once the scope is
        // allowed, the host's JSON comes back with errMsg appended.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail user deny"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", false))
        assertEquals(emptyList<String>(), Host.given)
        assertEquals("""{"phoneNumber":"555","errMsg":"buttonOpenTypeEvent:ok"}""", run.callAsked("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", true))
    }

    @Test
    fun avatarComesFromTheHost() {
        assertEquals("""{"avatarUrl":"a.png","errMsg":"buttonOpenTypeEvent:ok"}""", hostRun().call("buttonOpenTypeEvent", """{"method":"chooseAvatar"}"""))
    }

    @Test
    fun launchAppHandsTheAppParameterToTheHost() {
        // The appParameter nested in params is what reaches launchApp.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:ok"}""", hostRun().call("buttonOpenTypeEvent", """{"method":"launchApp","params":{"appParameter":"go"}}"""))
        assertEquals(listOf("launch go"), Host.given)
    }

    @Test
    fun contactHandsTheTitleAndPagePathToTheHost() {
        // The host gets JSON with the given sessionFrom plus the applet's title and the current
        // page path.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:ok"}""", hostRun().call("buttonOpenTypeEvent", """{"method":"contact","params":{"sessionFrom":"s"}}"""))
        val params = JSONObject(Host.given.single())
        assertEquals(listOf("s", "Demo", "pages/index/index"), listOf("sessionFrom", "sendMessageTitle", "sendMessagePath").map(params::getString))
    }

    @Test
    fun shareHandsAppInfoAndPagePictureToTheHostAndRecordsIt() {
        val run = hostRun()
        // With isCheck set, the call answers cancel without reaching the host, which is why given
        // holds exactly one entry after the real share.
        assertEquals("""{"errMsg":"cancel"}""", run.call("shareAppMessage", """{"isCheck":true}"""))
        assertEquals("""{"errMsg":"shareAppMessage:ok"}""", run.call("shareAppMessage", """{"title":"Hi"}"""))
        val params = JSONObject(Host.given.single())
        assertEquals(listOf("app1", "Hi"), listOf(params.getString("appId"), params.getJSONObject("params").getString("title")))
        // The params carry a login info field, and a non-null bitmap is passed alongside them.
        assertTrue(params.has("wechatLoginInfo") && Host.shared != null)
        // A successful share logs an applet_share event carrying the appId under the EventRecorder
        // tag.
        assertTrue(ShadowLog.getLogsForTag("EventRecorder").any { it.msg.startsWith("applet_share appId=app1") })
    }

    @Test
    fun userProfileComesFromTheHostHandlerAfterTheScope() {
        val run = AppletRun(FinAppConfig().apply { userProfileHandlerClass = Profiles::class.java.name })
        // Denying the scope answers auth deny; allowing it returns the handler's profile with
        // errMsg added.
        assertEquals("""{"errMsg":"getUserProfile:fail auth deny"}""", run.callAsked("getUserProfile", "{}", false))
        assertEquals("""{"nickName":"Ann","app":"app1","errMsg":"getUserProfile:ok"}""", run.callAsked("getUserProfile", "{}", true))
    }

    @Test
    fun userProfileWithoutHandlerIsUnimplemented() {
        // The scope is allowed, yet with no handler configured the call fails as unimplemented.
        assertEquals("""{"errMsg":"getUserProfile:fail unimplemented"}""", AppletRun().callAsked("getUserProfile", "{}", true))
    }
}
