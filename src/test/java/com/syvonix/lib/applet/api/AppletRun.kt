/*
 * Sets up a fully launched applet without network or real JS. It saves the applet's record, writes
 * the framework marker and minimal source files, starts the applet, builds its home activity, and
 * plays the service's start events and the first page's load. Tests then drive it through call,
 * which invokes an API on the engine and reads back the callback script it produced, and through
 * idle and idleFor on the main looper.
 */
package com.syvonix.lib.applet.api

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.StorageUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * An applet started by the host from the store at [apiServer] and run to its first page with
 * [appJson]; [call] plays the service JS calling an API through the engine's bridge. [record] fills
 * in the applet's local record.
 */
class AppletRun(
    config: FinAppConfig = FinAppConfig(),
    appletType: String? = null,
    apiServer: String = "http://127.0.0.1:9",
    appJson: String = """{"pages":["pages/index/index"]}""",
    record: FinApplet.() -> Unit = {}
) {

    val app = RuntimeEnvironment.getApplication()!!
    val controller: ActivityController<FinAppHomeActivity>
    val activity: FinAppHomeActivity
    val engine: WebViewEngine

    init {
        // Set before anything else, because startApplet and the activity read the global config.
        FinAppClient.finAppConfig = config
        // record runs last inside apply, so a test's changes override these defaults.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "app1"; name = "Demo"; frameworkVersion = "1.0.0"; this.appletType = appletType; record() })
        // The framework directory for store demo, version 1.0.0, gets the file that StorageUtil
        // names for a completed unzip.
        File(StorageUtil.getFrameworkVersionDir(app, "demo", "1.0.0"), StorageUtil.getUnzipSuccessFileName()).createNewFile()
        val source = File(AppConfig("app1", "demo", "1.0.0").getMiniAppSourcePath(app)).apply { mkdirs() }
        File(source, "service.html").writeText("<html></html>")
        File(source, "page-frame.html").writeText("<html></html>")
        // Gives the default appJson's only page a file.
        File(source, "pages/index/index.html").apply { parentFile!!.mkdirs() }.writeText("")
        FinAppClient.appletApiManager.startApplet(app, FinStoreConfig().apply { storeName = "demo"; this.apiServer = apiServer }, "app1")
        // The intent that startApplet fired is taken from the application's shadow and driven
        // through setup.
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        activity = controller.get()
        engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        engine.publish("custom_event_serviceStart", appJson, null)
        engine.publish("custom_event_serviceReady", "{}", null)
        // Runs the posted work so that the first page exists before it is read below.
        idle()
        val webView = activity.finAppletContainer.getCurrentPage()!!.pageCore.pageWebView
        // Robolectric web views load nothing, so the page load is finished by hand.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
    }

    // Runs due tasks without moving the clock; idleFor moves the clock, which delayed work needs.
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))

    /** The script the service's web view ran last. */
    val lastJs: String get() = shadowOf(engine.webView).lastEvaluatedJavascript.orEmpty()

    /**
     * Calls [event] with [params] and answers what its callback gave, or null when none came; an
     * answer from another thread is awaited up to [waitMillis].
     */
    fun call(event: String, params: String = "{}", waitMillis: Long = 0): String? {
        // Pre-increment, so the first call uses id 1 and the second uses id 2.
        val head = "ServiceJSBridge.invokeCallbackHandler(${++callbackId},"
        engine.invoke(event, params, "$callbackId")
        // With waitMillis 0 the loop body runs once: one idle and one check.
        val end = System.currentTimeMillis() + waitMillis
        do {
            idle()
            // Strips the handler call from around the answer, leaving only its JSON argument.
            if (lastJs.startsWith(head)) return lastJs.removePrefix(head).removeSuffix(")")
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        return null
    }

    private var callbackId = 0

    /** Taps the capsule's more button and answers the items of the page's menu, by label. */
    fun tapMore(): Map<String, View> {
        activity.findViewById<View>(R.id.capsuleMoreButton).performClick()
        idle()
        // Every child is cast to TextView, and when labels repeat, the last view with that label
        // is kept.
        val items = activity.getCurrentPage()!!.findViewById<ViewGroup>(R.id.moreMenuItems)
        return (0 until items.childCount).map { items.getChildAt(it) as TextView }.associateBy { it.text.toString() }
    }
}

/** Plays a page's JS calling [method] of the bridge this web view holds with [args]; answers what it returns. */
fun FinWebView.callBridge(method: String, vararg args: String): Any? {
    val js = shadowOf(this).getJavascriptInterface(FinWebView.JS_BRIDGE_NAME)
    // One String parameter per argument selects the overload, so the bridge's method runs as the
    // page's JS would call it.
    return js.javaClass.getMethod(method, *args.map { String::class.java }.toTypedArray())
        .apply { isAccessible = true }.invoke(js, *args)
}

/**
 * Lets the main looper's clock run, 10 ms at a time, until [done] holds or 10 s have passed, for
 * work that other threads (a server, a download) hand back to it.
 */
fun waitUntil(done: () -> Boolean) {
    // done is checked before each step, and after 10 s the function just returns, leaving the
    // assertion to the caller.
    val end = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
        Thread.sleep(10)
    }
}
