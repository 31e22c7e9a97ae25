package com.syvonix.mop

import bm.d_2
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.interfaces.Event
import com.syvonix.mop.service.MopPluginService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MopChannelTest {

    @Test
    fun eventsGoToTheListeningSinkAndResultsToTheEventsApi() {
        val sent = mutableListOf<Any?>()
        val stream = MopEventStream()
        stream.onListen(null, object : d_2.b_2 { override fun success(event: Any?) { sent += event } })
        stream.send("page1", "onTap", "x")
        stream.onCancel(null)
        stream.send("page1", "dropped", null)
        assertEquals(listOf(mapOf("channel" to "page1", "event" to "onTap", "body" to "x")), sent)

        val run = AppletRun()
        MopPluginService.getInstance().apisManager = run.activity.finAppletContainer.apisManager
        val delegate = MopPluginDelegate()
        assertTrue(delegate.onActivityResult(7, 0, null))
        val callback = object : ICallback {
            override fun onSuccess(result: JSONObject?) {}
            override fun onFail() {}
            override fun onFail(result: JSONObject?) {}
        }
        delegate.event = Event("createWorker", "{}", callback)
        assertTrue(delegate.onActivityResult(16777216, -1, null))
    }
}
