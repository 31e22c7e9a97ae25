/*
 * Robolectric tests for the in-applet debug console. initVConsole fails for a release applet and
 * when the framework has no console.js. Otherwise a console button appears, and clicking it loads
 * the console page into a WebView that relays events between that page and the service. The run
 * helper writes an empty console.js into version 1.0.0 of the demo framework before any test uses
 * the applet.
 */
package com.syvonix.lib.applet.page.view

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.page.view.vconsole.VConsoleView
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VConsoleTest {

    private fun run(appletType: String) = AppletRun(appletType = appletType).also {
        File(StorageUtil.getFrameworkVersionDir(it.app, "demo", "1.0.0"), "console.js").writeText("")
    }

    private fun AppletRun.console() = activity.finAppletContainer.vConsoleManager().getView() as VConsoleView

    @Test
    fun consoleButtonOpensTheConsolePageWhichRelaysMessagesBothWays() {
        val run = run("trial")
        assertEquals("""{"errMsg":"initVConsole:ok"}""", run.call("initVConsole"))
        val console = run.console()
        assertEquals(View.VISIBLE, console.vConsoleBtn.visibility)

        console.vConsoleBtn.performClick()
        val web = console.vConsoleWebView!!
        val loaded = shadowOf(web).lastLoadDataWithBaseURL
        // The base URL is the framework version directory, so the relative console.js src resolves
        // there.
        assertTrue(loaded.baseUrl.endsWith("/1.0.0/"))
        assertTrue(loaded.data.contains("src=\"console.js\""))

        // A publish from the console WebView reaches the service tagged with that WebView's id.
        web.callBridge("publish", "custom_event_log", "undefined", "[]")
        run.idle()
        assertEquals("ServiceJSBridge.subscribeHandler('custom_event_log',{},${web.viewId})", run.lastJs)

        // initLogs aimed at the console's view id makes the WebView visible and sends it the show
        // event.
        run.engine.publish("custom_event_initLogs", """{"logs":[]}""", "[${web.viewId}]")
        run.idle()
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals("FinChatJSBridge.subscribeHandler('onVConsoleEvent',{\"method\":\"show\"})", shadowOf(web).lastEvaluatedJavascript)

        // The hide call gives the button back its place on screen.
        web.callBridge("invoke", "hideVConsole", "{}", "1")
        assertEquals(View.GONE, web.visibility)
        assertEquals(View.VISIBLE, console.vConsoleBtn.visibility)
    }

    @Test
    fun releaseVersionGetsNoConsoleAndNeitherDoesAFrameworkWithoutConsoleJs() {
        // Built without the run helper, so no console.js exists and even a trial applet fails.
        val trial = AppletRun(appletType = "trial")
        assertEquals("""{"errMsg":"initVConsole:fail"}""", trial.call("initVConsole"))

        val release = run("release")
        assertEquals("""{"errMsg":"initVConsole:fail"}""", release.call("initVConsole"))
        val root = release.activity.finAppletContainer.root
        // No VConsoleView is ever added to the container root for a release applet.
        assertTrue((0 until root.childCount).none { root.getChildAt(it) is VConsoleView })
    }

    @Test
    fun draggedButtonStaysWhereDroppedButNotPastTheEdgeMargin() {
        val run = run("development")
        run.call("initVConsole")
        val console = run.console()
        val btn = console.vConsoleBtn
        // The drag starts at the button's centre.
        val x = btn.left + btn.width / 2f
        val y = btn.top + btn.height / 2f
        fun touch(action: Int, tx: Float, ty: Float) = console.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, tx, ty, 0))
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_MOVE, x - 20, y)
        // A 5000 px drag to the left would put the button far off screen; the move is clamped so
        // its left edge rests at minus edgeMargin.
        touch(MotionEvent.ACTION_MOVE, x - 5000, y - 50)
        touch(MotionEvent.ACTION_UP, x - 5000, y - 50)
        run.idle()
        val params = btn.layoutParams as FrameLayout.LayoutParams
        assertEquals(-console.edgeMargin, btn.left)
        // After the drop the button is anchored with bottom gravity, and its bottom margin equals
        // its distance from the console's bottom.
        assertEquals(android.view.Gravity.BOTTOM, params.gravity)
        assertEquals(console.height - btn.bottom, params.bottomMargin)
        // The drag is not treated as a click, so no console WebView is created.
        assertNull(console.vConsoleWebView)
    }
}
