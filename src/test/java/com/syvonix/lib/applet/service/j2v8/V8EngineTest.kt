/*
 * Tests the two J2V8 engines on a JVM where the native V8 library cannot load. Both engines are
 * built on the app service of an AppletRun applet. Their behaviour is read back through ShadowLog,
 * by the engine's log tag. The debugger engine must still open its websocket to a debugging tool,
 * but it leaves no work on the main looper. The async engine must log that it has no runtime and
 * drop each call.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.os.Looper
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppInfo
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class V8EngineTest {

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    @Test
    fun debuggerEngineWithoutNativeV8ConnectsToTheToolButStartsNoRuntime() {
        // Counted down once the websocket to the mock tool is open.
        val opened = CountDownLatch(1)
        val tool = MockWebServer().apply {
            // The mock tool accepts the websocket upgrade and sends one Debugger.enable message
            // when the socket opens.
            enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send("""{"id":1,"method":"Debugger.enable"}""")
                    opened.countDown()
                }
            }))
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val run = AppletRun()
        // The remote-debug type and debug info are set before the engine is built and initialised.
        run.activity.mFinAppInfo.apply {
            appType = "remoteDebug"
            debugInfo = FinAppInfo.DebugInfo().apply { channelId = "c1"; url = "ws://127.0.0.1:${tool.port}/debug" }
        }
        val engine = J2V8DebuggerEngine(run.activity.finAppletContainer.getAppService()!!)
        // The library load fails in the constructor, before init is called.
        assertEquals(listOf("load j2v8 so failed"), logs("J2V8DebuggerEngine"))

        engine.init(Bundle())
        // The engine connects to the debug URL with the channelId added as a query parameter.
        assertEquals("/debug?channelId=c1", tool.takeRequest(5, TimeUnit.SECONDS)!!.path)
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        // With no runtime these calls do nothing lasting. After run.idle() the main looper must
        // have nothing queued.
        engine.evaluateJavascript("1", null)
        engine.loadJavaScript("2")
        run.idle()
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        engine.onDestroy()
        tool.shutdown()
    }

    @Test
    fun asyncEngineWithoutNativeV8DropsItsCalls() {
        val run = AppletRun()
        val engine = J2V8AsyncEngine(run.activity.finAppletContainer.getAppService()!!)
        engine.init(Bundle())
        engine.loadJavaScript("1")
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 s of real time, because the two log lines may arrive after
        // loadJavaScript returns.
        while (logs("J2V8AsyncEngine").size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(listOf("create V8 runtime failed", "no V8 runtime, call dropped"), logs("J2V8AsyncEngine"))
        engine.onDestroy()
    }
}
