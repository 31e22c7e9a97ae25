/*
 * Runs MopExampleHost on an applet activity from AppletRun. The test checks the answers the host
 * collects from its start calls, and the events its event stream passes on.
 */
package com.syvonix.mop

import com.syvonix.example.MopExampleHost
import com.syvonix.lib.applet.api.AppletRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MopChannelTest {

    @Test
    fun theStartAnswersCallsHandsResultsToTheCalledApiAndStreamsToTheListeningSink() {
        val host = MopExampleHost(AppletRun().activity)
        assertTrue(host.start())
        // Both calls fail, and their answers are collected in call order with each error message.
        assertEquals(listOf("""fail {"errMsg":"compressImage:fail:file doesn't exist"}""", """fail {"errMsg":"cancel"}"""), host.answers)

        // The host's handler is the event stream. After onCancel it drops sends, so only the first
        // event reaches host.events, as a map of channel, event and body.
        val stream = host.handler as MopEventStream
        stream.send("page1", "onTap", "x")
        stream.onCancel(null)
        stream.send("page1", "dropped", null)
        assertEquals(listOf(mapOf("channel" to "page1", "event" to "onTap", "body" to "x")), host.events)
    }
}
