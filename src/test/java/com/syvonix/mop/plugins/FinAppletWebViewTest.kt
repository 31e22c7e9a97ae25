/*
 * Tests FinAppletWebView in a plain Activity. It checks that bridge calls are answered by
 * evaluating callback JavaScript in the page. It also checks that a custom-scheme link starts an
 * ACTION_VIEW activity, and that a chosen file returns through onActivityResult. A camera request
 * must wait for the user's answer in a dialog, every time it is made.
 */
package com.syvonix.mop.plugins

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.mop.plugins.modules.webview.FinAppletWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FinAppletWebViewTest {

    @Test
    fun pageCallsAreAnsweredLinksOpenAndChosenFilesReturn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = FinAppletWebView(activity).apply { initFilePicker(activity) }
        val web = view.findViewById<FinWebView>(R.id.finWebView)
        // Sends the event, its JSON params and callback id "1". The answer comes back as a call to
        // webInvokeCallbackHandler with that id. For initPage the payload is the view's web view
        // id.
        web.callBridge("webInvoke", "initPage", "{}", "1")
        assertEquals("FinChatJSBridge.webInvokeCallbackHandler(1,${view.getWebViewId()})", shadowOf(web).lastEvaluatedJavascript)
        // Under Robolectric, accessibility is reported as off.
        web.callBridge("webInvoke", "checkIsOpenAccessibility", "{}", "2")
        assertEquals("""FinChatJSBridge.webInvokeCallbackHandler(2,{"open":false,"errMsg":"checkIsOpenAccessibility:ok"})""",
            shadowOf(web).lastEvaluatedJavascript)

        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("finapplet://applet/open?id=app1")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // true means the WebView does not load the URL itself. Instead the activity starts an
        // ACTION_VIEW intent for it, and the two intents are compared by their URI form.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        assertEquals(Intent(Intent.ACTION_VIEW, link.url).toUri(0), shadowOf(activity).nextStartedActivity.toUri(0))

        var chosen: Array<Uri>? = null
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // true means the client keeps the callback. The lambda stores the chosen URIs in chosen.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, { chosen = it }, params))
        val file = Uri.parse("content://files/1")
        // The result must carry the picker's request code. The picked data URI is then passed to
        // the callback as a one-element array.
        view.onActivityResult(FinHTMLWebViewFilePicker.REQUEST_CODE, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), chosen?.toList())
    }

    @Test
    fun aPageGetsTheCameraOnlyWhenTheUserAllows() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val web = FinAppletWebView(activity).findViewById<FinWebView>(R.id.finWebView)
        val answers = mutableListOf<Boolean>()
        // Each call makes a fresh video-capture request, whose grant and deny add true or false to
        // answers.
        fun ask() = shadowOf(web).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://a.example")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { answers += true }
            override fun deny() { answers += false }
        })
        ask()
        // Nothing is granted or denied until the user answers the dialog.
        assertTrue(answers.isEmpty())
        // The negative button denies, and idle() runs any work posted after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The earlier denial is not remembered: a second request shows the dialog again, and the
        // positive button grants it. That gives [false, true].
        ask()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, true), answers)
    }
}
