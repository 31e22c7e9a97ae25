/*
 * Tests startRemoteDebugMiniProgram: that it starts an applet coded by the QR code, either at once
 * or after the next resume, and that the started debug applet connects to the web socket named in
 * the store's debugInfo.
 */
package com.syvonix.lib.applet.api

import android.os.Looper
import appletserver.StubAppletServer
import com.syvonix.example.SampleApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DebugApisTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Consumes the next started intent and pairs its app info's appType and codeId; the result is
     * null when no activity was started.
     */
    private fun AppletRun.startedCode() = shadowOf(app).nextStartedActivity
        ?.let { JSONObject(it.getStringExtra(FinAppHomeActivity.EXTRA_APP_INFO)!!) }
        ?.let { it.getString("appType") to it.getString("codeId") }

    @Test
    fun remoteDebugStartsFromTheQrCodeNowOrAfterTheNextResume() {
        val run = AppletRun()
        assertEquals("""{"errMsg":"startRemoteDebugMiniProgram:ok"}""", run.call("startRemoteDebugMiniProgram", """{"qrCode":"q1"}"""))
        assertEquals("remoteDebug" to "q1", run.startedCode())
        run.controller.pause()
        run.call("startRemoteDebugMiniProgram", """{"qrCode":"q2"}""")
        run.controller.resume()
        run.idle()
        // Resuming alone starts nothing; the start waits for 500 ms of looper clock, and only then
        // does callback 2 receive its ok.
        assertNull(run.startedCode())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("remoteDebug" to "q2", run.startedCode())
        assertEquals("ServiceJSBridge.invokeCallbackHandler(2,{\"errMsg\":\"startRemoteDebugMiniProgram:ok\"})", run.lastJs)
        // Without a qrCode the call fails.
        assertEquals("""{"errMsg":"startRemoteDebugMiniProgram:fail"}""", run.call("startRemoteDebugMiniProgram"))
    }

    @Test
    fun remoteDebugAppletStartsFromItsCodeAndConnectsToTheDebugSocket() {
        val opened = CountDownLatch(1)
        // The MockWebServer upgrades its first request to a web socket and counts down the latch
        // when the socket opens.
        val tool = MockWebServer().apply {
            enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            }))
            // Port 0 picks a free port.
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val store = StubAppletServer().start()
        val debugInfo = mapOf("channelId" to "ch1", "url" to "ws://127.0.0.1:${tool.port}/debug")
        // The store returns codeId q1 together with the debugInfo and an appletType of
        // remoteDebug.
        SampleApplet.serve(store, tmp.root, codeId = "q1", extra = mapOf("debugInfo" to debugInfo, "appletType" to "remoteDebug"))
        val run = AppletRun(apiServer = store.url)
        run.call("startRemoteDebugMiniProgram", """{"qrCode":"q1"}""")
        // The debug applet's own activity has to be built before it can connect.
        val debug = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(run.app).nextStartedActivity).setup().get()
        waitUntil { opened.count == 0L }
        assertEquals("remoteDebug", debug.mFinAppInfo.appType)
        // The socket's request carries the URL's path, with the channelId as its query.
        assertEquals("/debug?channelId=ch1", tool.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertEquals(0, opened.count)
        tool.shutdown()
        store.stop()
    }
}
