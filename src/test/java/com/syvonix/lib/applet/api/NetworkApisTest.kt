/*
 * Tests the network events request, downloadFile and uploadFile, along with task abort, background
 * prefetch and the local IP, all against a MockWebServer on 127.0.0.1. send calls engine.invoke
 * directly with an increasing callback id. answer then runs the main looper one task at a time,
 * keeping each new script in scripts until the one that invokes that callback appears. Because
 * scripts keeps everything, pushed can read header and progress events after the answer. After
 * each test, stop clears HostHandler's static API list and shuts the server down.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Looper
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.sdk.api.DelegateResult
import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NetworkApisTest {

    /**
     * Each test instance gets its own server on a free loopback port.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    private fun url(path: String = "/") = "http://127.0.0.1:${server.port}$path"

    @After
    fun stop() {
        // The list lives in a companion object and outlives the test, so it is cleared to keep
        // later handlers from delegating.
        HostHandler.delegated = emptyList()
        server.shutdown()
    }

    /** Every script the service ran while [await] waited. */
    private val scripts = mutableListOf<String>()
    /**
     * Callback ids start above 1000, and each send takes the next one.
     */
    private var ids = 1000

    private fun AppletRun.send(event: String, params: String): Int {
        engine.invoke(event, params, "${++ids}")
        return ids
    }

    /** Plays the main looper task by task until the answer to call [id] comes. */
    private fun AppletRun.answer(id: Int): JSONObject {
        // Prefix of the script that carries the answer to this callback id.
        val head = "ServiceJSBridge.invokeCallbackHandler($id,"
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            // When the looper is idle, the loop sleeps so network threads can post. Otherwise it
            // runs exactly one task.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            // Records lastJs only when it differs from the last recorded script. If a task runs
            // several scripts, only its final one is seen.
            if (scripts.lastOrNull() != lastJs) scripts += lastJs
            // Searches every recorded script, including those from earlier calls. Ids are unique,
            // so the first match is this call's answer, with its prefix and closing parenthesis
            // stripped.
            scripts.firstOrNull { it.startsWith(head) }?.let { return JSONObject(it.removePrefix(head).removeSuffix(")")) }
        }
        // Fails after ten seconds without an answer.
        throw AssertionError("no answer to call $id")
    }

    private fun AppletRun.await(event: String, params: String) = answer(send(event, params))

    /**
     * Keeps the service pushes for one event. For each, the JSON between the first and last commas
     * drops the event name and the trailing page argument.
     */
    private fun pushed(event: String) = scripts.filter { it.startsWith("ServiceJSBridge.subscribeHandler('$event',") }
        .map { JSONObject(it.substringAfter(",").substringBeforeLast(",")) }

    @Test
    fun requestSendsMethodHeadersAndDataAndParsesJson() {
        val run = AppletRun()
        server.enqueue(MockResponse().setBody("""{"n":1}""").addHeader("Set-Cookie", "a=b"))
        // A lowercase method is sent as POST, custom headers go through, and a data object becomes
        // the JSON body.
        val answer = run.await("request", """{"url":"${url("/api")}","method":"post","header":{"X-App":"1"},"data":{"k":"v"}}""")
        val sent = server.takeRequest(5, TimeUnit.SECONDS)!!
        // Drops the HTTP version from the request line.
        assertEquals("POST /api", sent.requestLine.substringBeforeLast(" "))
        assertEquals("1", sent.getHeader("X-App"))
        assertEquals("""{"k":"v"}""", sent.body.readUtf8())
        assertEquals(200, answer.getInt("statusCode"))
        assertEquals(1, answer.getJSONObject("data").getInt("n"))
        // Set-Cookie response headers come back in a cookies array.
        assertEquals("a=b", answer.getJSONArray("cookies").getString(0))
        server.enqueue(MockResponse().setBody("AB"))
        // Without a method the request is a GET, and data is appended as the query k=v.
        val get = run.await("request", """{"url":"${url("/q")}","data":{"k":"v"},"responseType":"arraybuffer"}""")
        assertEquals("GET /q?k=v", server.takeRequest(5, TimeUnit.SECONDS)!!.requestLine.substringBeforeLast(" "))
        // An arraybuffer response is answered base64 encoded, so the body AB becomes QUI=.
        assertEquals("QUI=", get.getString("data"))
    }

    @Test
    fun requestOutsideTheDomainListFailsUnsent() {
        val run = AppletRun()
        (run.activity.appContext as FinAppContextInner).domains = listOf("https://api.example.com")
        val answer = run.await("request", """{"url":"${url()}"}""")
        assertEquals("request:fail url not in domain list: ${url()}", answer.getString("errMsg"))
        assertEquals(0, server.requestCount)
        (run.activity.appContext as FinAppContextInner).domains = listOf("127.0.0.1:${server.port}")
        server.enqueue(MockResponse().setBody("ok"))
        assertEquals("ok", run.await("request", """{"url":"${url()}"}""").getString("data"))
    }

    /** A host's handler that takes the APIs listed in [delegated]; loaded once per process. */
    class HostHandler : IAppletNetWorkRequestHandler() {
        override fun delegateAPIs() = delegated

        /**
         * Answers every delegated request with status 201, a JSON body, and a header X holding one
         * value.
         */
        override fun getRequestResult(appInfo: FinAppInfo, params: JSONObject, resultCallback: ResultDispatchCallback, chunkedCallback: ChunkedDispatchCallback) =
            resultCallback.dispatchResult(DelegateResult.SUCCESS, 201, """{"by":"host"}""", mapOf("X" to listOf("y")), null)

        /**
         * Fails every delegated upload, using host refused as the message.
         */
        override fun getUploadFileResult(appInfo: FinAppInfo, params: JSONObject, resultCallback: ResultDispatchCallback, progressCallback: ProgressDispatchCallback) =
            resultCallback.dispatchResult(DelegateResult.FAILURE, 0, null, null, "host refused")

        /**
         * Never dispatches a result, since downloads are not delegated in these tests.
         */
        override fun getDownloadFileResult(appInfo: FinAppInfo, params: JSONObject, resultCallback: ResultDispatchCallback, progressCallback: ProgressDispatchCallback) = Unit

        companion object {
            var delegated = emptyList<DelegateNetWorkAPI>()
        }
    }

    @Test
    fun hostHandlerTakesTheDelegatedApis() {
        // Only Request and UploadFile are delegated, and downloadFile would stay with the built-in
        // client.
        HostHandler.delegated = listOf(IAppletNetWorkRequestHandler.DelegateNetWorkAPI.Request, IAppletNetWorkRequestHandler.DelegateNetWorkAPI.UploadFile)
        // The handler is named by class in the config, so the library creates it itself.
        val run = AppletRun(FinAppConfig().apply { netWorkRequestHandlerClass = HostHandler::class.java.name })
        val answer = run.await("request", """{"url":"${url()}"}""")
        assertEquals(201, answer.getInt("statusCode"))
        assertEquals("host", answer.getJSONObject("data").getString("by"))
        // A header with the single value y is answered as the plain string y.
        assertEquals("y", answer.getJSONObject("header").getString("X"))
        // The host's failure message becomes the whole errMsg. The upload's file is never checked
        // because the host takes the call first.
        assertEquals("""{"errMsg":"host refused"}""", run.await("uploadFile", """{"url":"${url()}","filePath":"finfile://tmp_a","name":"f"}""").toString())
        // Neither delegated call reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun forceCellularNetworkWaitsForTheCellularNetwork() {
        val run = AppletRun()
        val manager = run.app.getSystemService(ConnectivityManager::class.java)
        // With no active network at all, forceCellularNetwork fails at once.
        shadowOf(manager).setActiveNetworkInfo(null)
        assertEquals("request:fail force cellular network unavailable", run.await("request", """{"url":"${url()}","forceCellularNetwork":true}""").getString("errMsg"))
        val cellular = ShadowNetwork.newInstance(7)
        shadowOf(manager).addNetwork(cellular, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(manager).setNetworkCapabilities(cellular, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) })
        server.enqueue(MockResponse().setBody("cell"))
        val id = run.send("request", """{"url":"${url()}","forceCellularNetwork":true}""")
        // Idling lets the request register its network callback before the test reports the
        // cellular network as available.
        run.idle()
        // The request continues only once the callback hears the cellular network is available.
        shadowOf(manager).networkCallbacks.single().onAvailable(cellular)
        assertEquals("cell", run.answer(id).getString("data"))
        // Even with WiFi active, the request still waits for the cellular network.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        server.enqueue(MockResponse().setBody("cell on wifi"))
        val onWifi = run.send("request", """{"url":"${url()}","forceCellularNetwork":true}""")
        run.idle()
        // single() passes again, which shows the first request's callback was removed once it was
        // used.
        shadowOf(manager).networkCallbacks.single().onAvailable(cellular)
        assertEquals("cell on wifi", run.answer(onWifi).getString("data"))
    }

    @Test
    fun requestPushesItsHeadersBeforeItsAnswer() {
        val run = AppletRun()
        server.enqueue(MockResponse().setBody("ok").addHeader("X-Kind", "text"))
        // A taskId is given so the headers can be pushed for that task.
        run.await("request", """{"url":"${url()}","taskId":"r1"}""")
        val headers = pushed("onTaskHeadersReceived").single()
        assertEquals("r1", headers.getString("taskId"))
        assertEquals("text", headers.getJSONObject("header").getString("X-Kind"))
    }

    @Test
    fun preFetchUrlIsFetchedAtStartWithTheStoredTokenForGetBackgroundFetchData() {
        server.enqueue(MockResponse().setBody("first"))
        // The record sets preFetchUrl, so the prefetch runs when the applet starts, against the
        // mock server.
        val run = AppletRun(apiServer = url(), record = { preFetchUrl = url("/pre") })
        assertEquals("/pre", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // The fetched data is stored asynchronously, so the call is repeated until it reports ok.
        waitUntil { run.call("getBackgroundFetchData", """{"fetchType":"pre"}""")!!.contains(":ok") }
        val data = JSONObject(run.call("getBackgroundFetchData", """{"fetchType":"pre"}""")!!)
        assertEquals("first", data.getString("fetchedData"))
        assertTrue(data.getLong("timeStamp") > 0)

        run.call("setBackgroundFetchToken", """{"token":"t1"}""")
        // The first run is fully torn down before the second one starts.
        run.controller.pause().stop().destroy()
        server.enqueue(MockResponse().setBody("second"))
        AppletRun(apiServer = url(), record = { preFetchUrl = url("/pre") })
        // The stored token is appended to the prefetch URL as ?token=t1 on the next start.
        assertEquals("/pre?token=t1", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
    }

    @Test
    fun downloadFilePushesHeadersAndProgressAndSavesTheBody() {
        val run = AppletRun()
        server.enqueue(MockResponse().setBody("hello").addHeader("X-Kind", "text"))
        val answer = run.await("downloadFile", """{"url":"${url("/files/a.txt")}","taskId":"d1"}""")
        val path = answer.getString("tempFilePath")
        // The temp name starts with tmp_ and keeps the URL's file name a.txt at its end.
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith("a.txt"))
        assertEquals("hello", File(AppletTempDirProvider.createByAppConfig(run.app, run.activity.mAppConfig).getDirForWrite(), path.removePrefix("finfile://")).readText())
        assertEquals("text", pushed("onTaskHeadersReceived").single().getJSONObject("header").getString("X-Kind"))
        // The last progress push reports 100.
        assertEquals(100, pushed("onTaskProgressUpdate").last().getInt("progress"))
        server.enqueue(MockResponse().setBody("usr"))
        assertEquals("finfile://usr/b.txt", run.await("downloadFile", """{"url":"${url()}","filePath":"finfile://usr/b.txt"}""").getString("filePath"))
        // A target outside the applet's folders is refused with this message.
        assertEquals("permission denied, open /sdcard/b", run.await("downloadFile", """{"url":"${url()}","filePath":"/sdcard/b"}""").getString("errMsg"))
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        // When the server never responds, a 200 ms timeout produces fail:time out.
        assertEquals("""{"errMsg":"fail:time out"}""", run.await("downloadFile", """{"url":"${url()}","timeout":200}""").toString())
    }

    @Test
    fun uploadFileSendsFormDataAndTheFileAsMultipart() {
        val run = AppletRun()
        File(AppletTempDirProvider.createByAppConfig(run.app, run.activity.mAppConfig).getDirForWrite(), "tmp_up.txt").writeText("file-body")
        server.enqueue(MockResponse().setResponseCode(201).setBody("stored"))
        val answer = run.await("uploadFile", """{"url":"${url()}","filePath":"finfile://tmp_up.txt","name":"doc","formData":{"user":"u1"},"taskId":"u1"}""")
        val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        // The form field u1 goes as its own part with Content-Length 2, and the file goes as a
        // part named doc with its file name.
        assertTrue(body, body.contains("name=\"user\"\r\nContent-Length: 2\r\n\r\nu1") && body.contains("name=\"doc\"; filename=\"tmp_up.txt\"") && body.contains("file-body"))
        assertEquals(201, answer.getInt("statusCode"))
        assertEquals("stored", answer.getString("data"))
        assertEquals(100, pushed("onTaskProgressUpdate").last().getInt("progress"))
    }

    @Test
    fun uploadFileRefusesTheHostsPrivateFilesOutsideTheAppletsFolders() {
        val run = AppletRun()
        val secret = File(run.app.filesDir, "secret.txt").apply { writeText("host") }
        // Neither an absolute file: path nor a relative climb with .. reaches the host's files
        // directory.
        for (path in listOf("file:${secret.absolutePath}", "../../../../../../secret.txt")) {
            assertEquals("uploadFile:fail file not found", run.await("uploadFile", """{"url":"${url()}","filePath":"$path","name":"f"}""").getString("errMsg"))
        }
        // Neither refusal sent anything.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun taskAbortFailsTheRunningTaskOfEachType() {
        val run = AppletRun()
        File(AppletTempDirProvider.createByAppConfig(run.app, run.activity.mAppConfig).getDirForWrite(), "tmp_up.txt").writeText("x")
        for (type in listOf("request", "downloadFile", "uploadFile")) {
            server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
            // Only the upload needs filePath and name, which are spliced into the JSON.
            val file = if (type == "uploadFile") ""","filePath":"finfile://tmp_up.txt","name":"f"""" else ""
            val id = run.send(type, """{"url":"${url()}","taskId":"t-$type"$file}""")
            run.idle()
            // Waits until the server holds the request, so the abort meets a running task. On
            // timeout the error names the type and the last script.
            server.takeRequest(5, TimeUnit.SECONDS) ?: error("$type ${run.lastJs}")
            run.send("taskAbort", """{"type":"$type","taskId":"t-$type"}""")
            // Each aborted task answers exactly with the errMsg abort.
            assertEquals("""{"errMsg":"abort"}""", run.answer(id).toString())
        }
    }

    @Test
    fun localIpAddressComesFromWifiWithTheLinkPrefix() {
        val run = AppletRun()
        val wifi = run.app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("192.168.1.5")) })
        val manager = run.app.getSystemService(ConnectivityManager::class.java)
        // The /24 link prefix on the active network is turned into the subnet mask 255.255.255.0.
        shadowOf(manager).setLinkProperties(manager.activeNetwork, LinkProperties().apply { addLinkAddress(LinkAddress("192.168.1.5/24")) })
        val answer = JSONObject(run.call("getLocalIPAddress")!!)
        assertEquals("192.168.1.5", answer.getString("ip"))
        assertEquals("255.255.255.0", answer.getString("subnetMask"))
    }
}
