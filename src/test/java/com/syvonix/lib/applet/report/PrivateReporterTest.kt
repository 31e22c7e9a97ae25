package com.syvonix.lib.applet.report

import android.app.Application
import android.content.Context
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.store.FinAppStore
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.PreferenceDelegate
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PrivateReporterTest {

    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.shutdown()

    /** A store on the mock server (apiServer spelt per test, so earlier tests' reporters ignore it) with the given rules. */
    private fun store(apiServer: String, count: Int, interval: Long): FinAppStore {
        val store = FinAppStore(FinStoreConfig().apply { this.apiServer = apiServer; sdkKey = "key"; sdkSecret = "secret" })
        ReportConfigManager(app, store).updateReportConfig(ReportConfig(reportCountThreshold = count, reportInterval = interval))
        repeat(3) { server.enqueue(MockResponse().setBody("""{"data":{}}""")) }
        return store
    }

    private fun launch(apiServer: String, appId: String) = eventRecorder.onAppletStart(
        appId, "1.0", 1, false, "2.0", "organ", apiServer, "1001", "", System.currentTimeMillis(), "cold_start", "pages/index"
    )

    /** Plays past the send delay and gives the upload's body, or null when nothing was sent. */
    private fun upload(): JsonObject? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        val request = server.takeRequest(3, TimeUnit.SECONDS) ?: return null
        assertEquals("/api/v1/mop/runtime/apm/report", request.requestUrl.encodedPath())
        return JsonParser.parseString(request.body.readUtf8()).asJsonObject
    }

    @Test
    fun recordedLaunchesAreUploadedInOneSignedBatch() {
        val apiServer = "http://127.0.0.1:${server.port}"
        PrivateReporter(app, FinAppConfig(), store(apiServer, 2, 3_600_000)).registerReporter()

        launch(apiServer, "app1")
        launch(apiServer, "app2")

        val body = upload()!!
        val events = body.getAsJsonObject("record").getAsJsonArray("events").map { it.asJsonObject }
        assertEquals(listOf("applet_launch", "applet_launch"), events.map { it.get("event_code").asString })
        assertEquals(listOf("app1", "app2"), events.map { it.get("applet_id").asString })
        assertEquals("cold_start", events[0].getAsJsonObject("payload").get("start_type").asString)
        val sign = body.remove("sign").asString
        assertEquals(MD5Utils.getMD5String(body.toString() + "secret"), sign)
        assertEquals(emptyList<Any>(), eventRecorder.queryEvents(apiServer, 300))
    }

    @Test
    fun aBatchGoesAtTheCountOrAfterTheInterval() {
        val apiServer = "http://127.0.0.1:${server.port}/"
        val store = store(apiServer, 3, 3_600_000)
        PrivateReporter(app, FinAppConfig(), store).registerReporter()

        launch(apiServer, "a")
        launch(apiServer, "b")
        assertNull(upload())
        launch(apiServer, "c")
        assertEquals(3, upload()!!.getAsJsonObject("record").getAsJsonArray("events").size())

        launch(apiServer, "d")
        assertNull(upload())
        app.getSharedPreferences(PreferenceDelegate.NAME, Context.MODE_PRIVATE).edit()
            .putLong("${apiServer}_lastReportTime", System.currentTimeMillis() - 3_600_000).commit()
        PrivateReporter(app, FinAppConfig(), store)
        val events = upload()!!.getAsJsonObject("record").getAsJsonArray("events")
        assertEquals("d", events.single().asJsonObject.get("applet_id").asString)
    }
}
