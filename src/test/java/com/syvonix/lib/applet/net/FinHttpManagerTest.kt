/*
 * Checks that FinHttpManager.request reports through its two callbacks. A served body reaches the
 * response callback. A call to a shut-down server reaches the failure callback with an
 * IOException. Each outcome is a CompletableFuture waited on for up to 10 seconds, since the
 * callbacks run off the test thread.
 */
package com.syvonix.lib.applet.net

import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FinHttpManagerTest {

    @Test
    fun aResponseReachesTheResponseCallbackAndARefusedCallTheFailureCallback() {
        // Port 0 lets the system choose a free port, and only one response is queued.
        val server = MockWebServer().apply { enqueue(MockResponse().setBody("hello")); start(InetAddress.getByName("127.0.0.1"), 0) }
        val url = server.url("/f").toString()
        val body = CompletableFuture<String?>()
        FinHttpManager.instance.request(null, Request.Builder().url(url).build(), { body.completeExceptionally(it) }, { body.complete(it.string()) })
        assertEquals("hello", body.get(10, TimeUnit.SECONDS))
        server.shutdown()

        val failure = CompletableFuture<IOException>()
        // The server is down, so the same URL is refused. If a response arrived instead, it would
        // cancel the future and get would throw.
        FinHttpManager.instance.request(null, Request.Builder().url(url).build(), { failure.complete(it) }, { failure.cancel(false) })
        failure.get(10, TimeUnit.SECONDS)
    }
}
