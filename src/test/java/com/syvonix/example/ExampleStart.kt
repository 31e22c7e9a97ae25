/*
 * Drives a whole applet launch in Robolectric. A StubAppletServer serves the sample applet,
 * ExampleActivity starts it, and the applet's home activity is then built from the intent that
 * start fired. No real JS runs, so the test publishes the framework's start events and finishes
 * the page load itself. Between steps it polls with waitFor, which also prints each new profiler
 * state. The outcome, a screenshot and, on success, a round of host calls are printed before the
 * single assertion.
 */
package com.syvonix.example

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.TextView
import appletserver.StubAppletServer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.WebViewEngine
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration

/**
 * The README's start: runs the example host against the stub applet server serving the sample
 * applet, plays the framework's JS, prints the launch states and the result, and saves a
 * screenshot of the applet's window to target/example.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleStart {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Count of profiler events already printed; it is kept across waitFor calls so each state is
     * printed only once.
     */
    private var printed = 0

    @Test
    fun start() {
        val server = StubAppletServer("secret").start()
        try {
            SampleApplet.serve(server, Files.createTempDirectory("sample-applet").toFile())
            println("Stub applet server at ${server.url}, starting ${SampleApplet.APP_ID}")
            // setup() runs ExampleActivity.onCreate; the next line takes the intent its
            // startApplet call fired from the application's shadow.
            Robolectric.buildActivity(ExampleActivity::class.java, Intent(app, ExampleActivity::class.java)
                .putExtra(ExampleActivity.EXTRA_API_SERVER, server.url)
                .putExtra(ExampleActivity.EXTRA_SDK_SECRET, "secret")
                .putExtra(ExampleActivity.EXTRA_APP_ID, SampleApplet.APP_ID)).setup()
            val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
            val container = activity.finAppletContainer

            waitFor(activity) { serviceLoaded(activity) || failure(activity).isNotEmpty() }
            // On failure the remaining steps are skipped, so the result line reports the failure
            // text.
            if (failure(activity).isEmpty()) {
                val engine = container.getAppService()!!.jsEngine as WebViewEngine
                // Plays the service JS announcing its pages and readiness, which the launch waits
                // for before it creates the first page.
                engine.publish("custom_event_serviceStart", """{"pages":["pages/index/index"],"entryPagePath":"pages/index/index"}""", null)
                engine.publish("custom_event_serviceReady", "{}", null)
                waitFor(activity) { container.getCurrentPage() != null || failure(activity).isNotEmpty() }
                // Robolectric web views load nothing, so the page's finished load is reported by
                // hand with the URL the page was asked to load.
                container.getCurrentPage()?.pageCore?.pageWebView?.let { shadowOf(it).webViewClient.onPageFinished(it, shadowOf(it).lastLoadedUrl) }
                // The loading page is detached from its parent once the applet is shown.
                waitFor(activity) { container.getLoadingPage().parent == null }
            }

            val shown = failure(activity).isEmpty() && container.getLoadingPage().parent == null
            println(if (shown) "Result: success, page ${container.getCurrentPage()!!.url} shown" else "Result: error ${failure(activity)}")
            println("Screenshot: ${screenshot(activity).path}")
            if (shown) hostCalls(activity)
            assertTrue(shown)
        } finally {
            server.stop()
        }
    }

    /** Plays the applet's calls that the host's handler answers, allowing the phone number's scope, and prints each answer. */
    private fun hostCalls(activity: FinAppHomeActivity) {
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        // Five calls, given callback ids 100 to 104: three button methods with no parameters,
        // launchApp with a parameter, and shareAppMessage.
        listOf("getPhoneNumber", "chooseAvatar", "contact").map { "buttonOpenTypeEvent" to """{"method":"$it"}""" }.plus(listOf(
            "buttonOpenTypeEvent" to """{"method":"launchApp","params":{"appParameter":"from-example"}}""",
            "shareAppMessage" to """{"title":"Hello"}"""))
            .forEachIndexed { i, (event, params) ->
                val head = "ServiceJSBridge.invokeCallbackHandler(${100 + i},"
                engine.invoke(event, params, "${100 + i}")
                // A call may first raise a permission dialog, as getPhoneNumber does for its
                // scope, or it may answer at once; either one ends this wait.
                waitFor(activity) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true || lastJs(engine).startsWith(head) }
                // Accepts the dialog if one is showing; the next wait then looks for the callback
                // carrying this call's id.
                ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                waitFor(activity) { lastJs(engine).startsWith(head) }
                println("Applet: $event $params -> ${lastJs(engine).removePrefix(head).removeSuffix(")")}")
            }
    }

    /**
     * This is empty before any script has run, so the startsWith checks are simply false.
     */
    private fun lastJs(engine: WebViewEngine) = shadowOf(engine.webView).lastEvaluatedJavascript.orEmpty()

    private fun serviceLoaded(activity: FinAppHomeActivity) =
        activity.finAppletContainer.getLoader().finAppletPerformanceProfiler.events.any { it.first.name == "load_service_done" }

    private fun failure(activity: FinAppHomeActivity) = activity.findViewById<TextView>(R.id.tvFailureMessage)?.text?.toString().orEmpty()

    /** Idles the main looper, its clock moving with the real time, until [done] (a few seconds at most), printing launch states as they are recorded. */
    private fun waitFor(activity: FinAppHomeActivity, done: () -> Boolean) {
        val events = activity.finAppletContainer.getLoader().finAppletPerformanceProfiler.events
        // Gives up silently after five seconds; callers check the condition again themselves.
        val end = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // Copies only the events not yet printed, and does so while holding the list's lock.
            synchronized(events) { events.drop(printed).toList() }.forEach { println("State: ${it.first.name}" + (it.second?.let { p -> " ($p)" } ?: "")) }
            printed = events.size
            if (done()) return
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun screenshot(activity: FinAppHomeActivity): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory; PNG is lossless, so the quality argument
        // has no effect.
        return File("target/example.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }
}
