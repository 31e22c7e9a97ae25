/*
 * Launches a game applet from local files and checks the game frame WebView. The checks cover its
 * frame HTML and settings, the injection of game.js after gameServiceReady, audio interruption
 * events on pause and resume, an API call over the bridge, and landscape handling. They also cover
 * NativeGlobal's main and offscreen canvases and typed buffers. Bridge calls go through
 * callBridge, and the main looper is idled after each one so the script evaluated in reply can be
 * read back.
 */
package com.syvonix.lib.applet.main.game

import android.os.Looper
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletInstanceHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.NativeGlobal
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created when the instance is built, so a test can write game.js or game.json before calling
     * start.
     */
    private val source = File(AppConfig("game1", "demo", "1.0.0").getMiniAppSourcePath(app)).apply { mkdirs() }

    private fun start(): FinAppHomeActivity {
        FinAppClient.finAppConfig = FinAppConfig()
        // projectType 1 sends the launch down the game path, whose frame is game-frame.html from
        // the framework folder.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "game1"; name = "Game"; frameworkVersion = "1.0.0"; projectType = 1 })
        val framework = StorageUtil.getFrameworkVersionDir(app, "demo", "1.0.0")
        File(framework, StorageUtil.getUnzipSuccessFileName()).createNewFile()
        // The framework is marked unzipped and gets the game frame, so nothing is fetched from the
        // unreachable store address.
        File(framework, "game-frame.html").writeText("<html>frame</html>")
        File(source, "service.html").writeText("<html></html>")
        FinAppClient.appletApiManager.startApplet(app, FinStoreConfig().apply { storeName = "demo"; apiServer = "http://127.0.0.1:9" }, "game1")
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Idling after the call runs the work the bridge posted, so lastJs reflects its reply.
     */
    private fun FinWebView.js(method: String, vararg args: String) {
        callBridge(method, *args)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * orEmpty makes a WebView with no evaluated script compare as an empty string.
     */
    private val FinWebView.lastJs get() = shadowOf(this).lastEvaluatedJavascript.orEmpty()

    @Test
    fun gameFrameLoadsInjectsGameJsSendsLifecycleEventsAndCallsApis() {
        File(source, "game.js").writeText("")
        val activity = start()
        val container = activity.finAppletContainer
        val web = container.getAppService()!!.getServiceCore().getPageWebView()
        // The frame HTML is loaded as data, not from a URL.
        assertEquals("<html>frame</html>", shadowOf(web).lastLoadDataWithBaseURL.data)
        assertTrue(web.parent.parent === container.pageContainer)
        // Universal access from file URLs is expected to stay off for the game WebView.
        assertFalse(web.settings.allowUniversalAccessFromFileURLs)
        // Completes the frame load so the game service can report readiness.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")

        // The publish arguments are the event name, its JSON payload and an array of view ids.
        web.js("publish", "custom_event_gameServiceReady", "{}", "[]")
        // game.js is injected as a script tag carrying its absolute path, and the loading page is
        // removed.
        assertEquals("window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"${File(source, "game.js").absolutePath}\"></script>'})", web.lastJs)
        assertNull(container.loadingPage.parent)

        // Driving the activity's lifecycle registry is enough to trigger the audio events below.
        val lifecycle = activity.lifecycleRegistry
        lifecycle.onPause()
        // Pause sends onAudioInterruptionBegin with mode hang, tagged with the web view's viewId;
        // resume sends the matching End event.
        assertEquals("ServiceJSBridge.subscribeHandler('onAudioInterruptionBegin',{\"mode\":\"hang\"},${web.viewId})", web.lastJs)
        lifecycle.onResume()
        assertEquals("ServiceJSBridge.subscribeHandler('onAudioInterruptionEnd',{},${web.viewId})", web.lastJs)

        // The last argument is the callback id, so the reply comes back through
        // invokeCallbackHandler with id 7.
        web.js("invoke", "checkIsOpenAccessibility", "{}", "7")
        assertEquals("""ServiceJSBridge.invokeCallbackHandler(7,{"open":false,"errMsg":"checkIsOpenAccessibility:ok"})""", web.lastJs)
    }

    @Test
    fun landscapeGameWaitsForTheRelayoutBeforeGameJs() {
        File(source, "game.js").writeText("")
        // A landscape deviceOrientation in game.json makes the launch rotate the activity before
        // showing the game.
        File(source, "game.json").writeText("""{"deviceOrientation":"landscape"}""")
        val activity = start()
        val web = activity.finAppletContainer.getAppService()!!.getServiceCore().getPageWebView()
        web.js("publish", "custom_event_gameServiceReady", "{}", "[]")
        // The orientation is requested as soon as the service reports ready.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.finAppletContainer.loadingPage.parent != null)
        // The loading page stays until the looper clock has advanced 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertNull(activity.finAppletContainer.loadingPage.parent)
    }

    @Test
    fun nativeGlobalGivesTheMainCanvasFirstThenOffscreenOnesAndTypedBuffers() {
        val activity = start()
        val global = NativeGlobal.getInstance(activity)
        // The first Canvas created becomes the main canvas; asking again with the same id returns
        // the same object, which the instance holder also returns.
        val main = global.Canvas("a")
        assertSame(main, global.Canvas("a"))
        assertSame(main, AppletInstanceHolder.get(activity).getMainCanvas())
        // A canvas with a different id comes back as an offscreen canvas.
        assertTrue(global.Canvas("b") is OffScreenCanvasV8)
        // Values wrap into the element type: 300 in a Uint8Array is stored as 300 - 256 = 44.
        assertEquals(44, (global.createArrayBuffer("Uint8Array", doubleArrayOf(300.0)) as ByteBuffer).get(0).toInt())
        // 4294967295 (2^32 - 1) fits a Uint32 slot, but reads back as -1 through the signed
        // IntBuffer.
        assertEquals(-1, (global.createArrayBuffer("Uint32Array", doubleArrayOf(4294967295.0)) as IntBuffer).get(0))
    }
}
