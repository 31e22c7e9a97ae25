/*
 * Exercises NetDiskManager against a StubAppletServer. An uploaded file is stored under netdisk/
 * with its MD5 and extension as its name, and that name can then go into a feedback. A feedback
 * the server refuses fails with the status code and can be sent again. submit turns the callback
 * pair into a string, "ok" or "fail " plus the failure value, waited for up to 10 seconds.
 */
package com.syvonix.lib.applet.netdisk

import appletserver.StubAppletServer
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.rest.model.FeedbackReq
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FeedbackUploadTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val server = StubAppletServer().start()
    private val store = FinStoreConfig().apply { storeName = "demo"; apiServer = server.url }
    private val manager = NetDiskManager.getInstance()

    @After
    fun tearDown() = server.stop()

    /**
     * Fixed fields of a suggestion. Only the image name changes between calls.
     */
    private fun feedback(image: String) = FeedbackReq("proSuggestion", "", "Make the list longer", image, "app1", "Demo", "Host",
        "1.0", "2.43.5", "14", "brand", "model", "ann@example.com", "")

    private fun submit(req: FeedbackReq): String? {
        val answer = CompletableFuture<String?>()
        manager.submitFeedback(store, req, { answer.complete("ok") }, { answer.complete("fail $it") })
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun imageIsUploadedThenNamedInTheFeedback() {
        val image = tmp.newFile("shot.png").apply { writeBytes(byteArrayOf(0, 13, 10, 1, 2)) }
        val path = CompletableFuture<String?>()
        manager.uploadFile(store, image, { path.complete(it.path) }, { path.completeExceptionally(AssertionError(it)) })
        val stored = path.get(10, TimeUnit.SECONDS)!!
        assertArrayEquals(image.readBytes(), server.netDisk[stored])
        // For example, shot.png is stored as netdisk/ plus the MD5 of its bytes plus .png. The
        // feedback carries only the part after the last slash.
        assertEquals("netdisk/" + StubAppletServer.md5(image) + ".png", stored)

        assertEquals("ok", submit(feedback(stored.substringAfterLast("/"))))
        assertEquals(stored.substringAfterLast("/"), server.feedbacks.single().get("images").asString)
    }

    @Test
    fun refusedFeedbackFailsAndCanBeSentAgain() {
        server.feedbackDown = true
        // While feedbackDown is set, the failure callback gets 503. After the flag is cleared, the
        // resend is stored and the refused attempt is not, leaving one feedback.
        assertTrue(submit(feedback(""))!!.startsWith("fail 503"))
        server.feedbackDown = false
        assertEquals("ok", submit(feedback("")))
        assertEquals(1, server.feedbacks.size)
    }
}
