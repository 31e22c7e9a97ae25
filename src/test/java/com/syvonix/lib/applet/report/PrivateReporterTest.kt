/*
 * Tests that applet-start events are batched per API server, signed, and posted to the report path
 * of a local mock server. Each test first stores the report rules for a store: the count
 * threshold, the interval and an optional size threshold. It then gets a PrivateReporter for that
 * store and records starts through eventRecorder, either by a full applet launch or directly.
 * upload() and retried() run the Robolectric main looper forward and read what reached the server.
 * The refusals counter makes the server fail a chosen number of report uploads, so that resends
 * can be checked.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.content.Context
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.store.FinAppStore
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.PreferenceDelegate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PrivateReporterTest {

    /** How many uploads the server still refuses with 500. */
    private val refusals = AtomicInteger()

    /** The applet server: the report path answers with no new rules, the others with 404. */
    private val server = MockWebServer().apply {
        // Every request the reporter or a launch makes reaches this dispatcher. Requests to any
        // path other than the report path get a 404, and upload() and retried() skip them.
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                !request.path.startsWith(REPORT_PATH) -> MockResponse().setResponseCode(404)
                // getAndDecrement returns the value before it drops. With refusals set to 1, the
                // first report gets a 500 and the counter falls to 0. Later reports succeed even
                // though the counter keeps going negative, because the test is "> 0".
                refusals.getAndDecrement() > 0 -> MockResponse().setResponseCode(500)
                else -> MockResponse().setBody("""{"data":{}}""")
            }
        }
        // Port 0 lets the system pick a free port. The tests build each apiServer from
        // server.port.
        start(InetAddress.getByName("127.0.0.1"), 0)
    }
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs after every test, so each test gets a fresh server on a new port.
     */
    @After
    fun stop() = server.shutdown()

    /** A store on the mock server (apiServer spelt per test, so earlier tests' reporters ignore it) with the given rules. */
    private fun store(apiServer: String, count: Int, interval: Long, size: Int? = null): FinAppStore {
        // The test that checks the MD5 sign appends sdkSecret "secret" to the body.
        val store = FinAppStore(FinStoreConfig().apply { this.apiServer = apiServer; sdkKey = "key"; sdkSecret = "secret" })
        // The rules are written before any reporter for this store is built or registered.
        ReportConfigManager(app, store).updateReportConfig(ReportConfig(reportMsgSizeThreshold = size, reportCountThreshold = count, reportInterval = interval))
        return store
    }

    /**
     * Records one start event for appId under apiServer with a fixed set of positional arguments.
     * The first test expects "cold_start" to come back as the payload's start_type.
     */
    private fun launch(apiServer: String, appId: String) = eventRecorder.onAppletStart(
        appId, "1.0", 1, false, "2.0", "organ", apiServer, "1001", "", System.currentTimeMillis(), "cold_start", "pages/index"
    )

    /** Plays past the send delay and gives the upload's body, or null when nothing was sent. */
    private fun upload(): JsonObject? {
        // Advances the looper's fake clock by 11 s. It then waits up to 3 s of real time for each
        // request the server recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        var request: RecordedRequest
        // Skips requests to other paths. Returns null as soon as 3 s pass with no request, so
        // "nothing sent" shows up as null.
        do {
            request = server.takeRequest(3, TimeUnit.SECONDS) ?: return null
        } while (!request.path.startsWith(REPORT_PATH))
        // readUtf8 consumes the recorded body, so each upload can be read only once.
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    /** Plays the main looper past the 30 s retry delay and gives the next upload's events, or null when none came. */
    private fun retried(): List<String>? {
        // The 10 s limit is real time. Each round advances the looper 5 s of fake time, so six
        // rounds take the clock past a 30 s delay.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            val request = server.takeRequest(50, TimeUnit.MILLISECONDS) ?: continue
            if (request.path.startsWith(REPORT_PATH)) {
                // Returns only the applet_id of each event, in upload order.
                return JsonParser.parseString(request.body.readUtf8()).asJsonObject.getAsJsonObject("record")
                    .getAsJsonArray("events").map { it.asJsonObject.get("applet_id").asString }
            }
        }
        return null
    }

    /** Launches the local applet app1 of [store] and plays its service and first page to success. */
    private fun launchApplet(store: FinStoreConfig) {
        // Resets the global client config, which other tests may have changed.
        FinAppClient.finAppConfig = FinAppConfig()
        // Saves the applet record, then creates the unzip-success marker for framework "demo"
        // 1.0.0. It then writes an empty first page and a service page into the applet's source
        // dir, so startApplet can run on local files.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "app1"; name = "Demo"; frameworkVersion = "1.0.0" })
        File(StorageUtil.getFrameworkVersionDir(app, "demo", "1.0.0"), StorageUtil.getUnzipSuccessFileName()).createNewFile()
        val source = File(AppConfig("app1", "demo", "1.0.0").getMiniAppSourcePath(app))
        File(source, "pages/index/index.html").apply { parentFile!!.mkdirs() }.writeText("")
        File(source, "service.html").writeText("<html></html>")
        FinAppClient.appletApiManager.startApplet(app, store, "app1")
        // nextStartedActivity is the intent that startApplet fired, and the home activity is built
        // and set up from it.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        // The service start event carries the page list, and the ready event follows it. idle()
        // delivers both before the current page is read.
        engine.publish("custom_event_serviceStart", """{"pages":["pages/index/index"]}""", null)
        engine.publish("custom_event_serviceReady", "{}", null)
        shadowOf(Looper.getMainLooper()).idle()
        val webView = activity.finAppletContainer.getCurrentPage()!!.pageCore.pageWebView
        // Robolectric's WebView does not load pages, so onPageFinished is called by hand with the
        // last loaded URL.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun aLaunchsEventsAreUploadedInOneSignedBatch() {
        val apiServer = "http://127.0.0.1:${server.port}"
        // A count threshold of 2 with a one-hour interval. The launch records two events,
        // applet_show and applet_launch, which reach the count and go in one batch.
        val store = store(apiServer, 2, 3_600_000)

        // The launch registers the server's reporter.
        launchApplet(store.getFinStoreConfig().apply { storeName = "demo" })

        val body = upload()!!
        val events = body.getAsJsonObject("record").getAsJsonArray("events").map { it.asJsonObject }
        assertEquals(listOf("applet_show", "applet_launch"), events.map { it.get("event_code").asString })
        assertEquals(listOf("app1", "app1"), events.map { it.get("applet_id").asString })
        assertEquals("cold_start", events[1].getAsJsonObject("payload").get("start_type").asString)
        // sign is removed before the rest of the body is turned back into text. The expected value
        // is the MD5 of that JSON text followed by the store's secret.
        val sign = body.remove("sign").asString
        assertEquals(MD5Utils.getMD5String(body.toString() + "secret"), sign)
        // Once the batch is uploaded, no events remain stored for this server.
        assertEquals(emptyList<Any>(), eventRecorder.queryEvents(apiServer, 300))
    }

    @Test
    fun aBatchGoesAtTheCountOrAfterTheInterval() {
        val apiServer = "http://127.0.0.1:${server.port}/"
        // Count threshold 3. Each launch() call records one event, so "a" and "b" stay queued and
        // "c" sends all three.
        val store = store(apiServer, 3, 3_600_000)
        PrivateReporter(app, FinAppConfig(), store).registerReporter()

        launch(apiServer, "a")
        launch(apiServer, "b")
        assertNull(upload())
        launch(apiServer, "c")
        assertEquals(3, upload()!!.getAsJsonObject("record").getAsJsonArray("events").size())

        launch(apiServer, "d")
        assertNull(upload())
        // Moves this server's last report time back by the full one-hour interval, so the interval
        // has passed for the single queued event "d".
        app.getSharedPreferences(PreferenceDelegate.NAME, Context.MODE_PRIVATE).edit()
            .putLong("${apiServer}_lastReportTime", System.currentTimeMillis() - 3_600_000).commit()
        // No registerReporter call is made here. The test expects that building a new reporter
        // alone sends the overdue batch.
        PrivateReporter(app, FinAppConfig(), store)
        val events = upload()!!.getAsJsonObject("record").getAsJsonArray("events")
        assertEquals("d", events.single().asJsonObject.get("applet_id").asString)
    }

    @Test
    fun aRefusedBatchOrSingleEventIsSentOnceMore() {
        val apiServer = "http://localhost:${server.port}"
        // Count threshold 1, so each event goes at once. The single refusal makes the first upload
        // of "e" fail with a 500, and retried() must then see "e" sent again.
        PrivateReporter(app, FinAppConfig(), store(apiServer, 1, 3_600_000)).registerReporter()
        refusals.set(1)
        launch(apiServer, "e")
        assertEquals(listOf("e"), upload()!!.getAsJsonObject("record").getAsJsonArray("events").map { it.asJsonObject.get("applet_id").asString })
        assertEquals(listOf("e"), retried())

        val single = "http://localhost:${server.port}/"
        // A size threshold of 1 with a count of 100. The test expects "f" to go out on its own and
        // not wait for the count. The first retried() sees the refused send, and the second sees
        // the resend.
        PrivateReporter(app, FinAppConfig(), store(single, 100, 3_600_000, size = 1)).registerReporter()
        refusals.set(1)
        launch(single, "f")
        assertEquals(listOf("f"), retried())
        assertEquals(listOf("f"), retried())
    }

    /**
     * REPORT_PATH is the prefix that the dispatcher and both helpers match on.
     */
    private companion object {
        const val REPORT_PATH = "/api/v1/mop/runtime/apm/report"
    }
}
