/*
 * Plays a cross-platform host's side of the mop plug-in. MopExampleHost attaches the plug-in with
 * itself as both the activity binding and the event channel, calls compressImage, and then offers
 * one activity result to the listeners the plug-in registered. Answers and channel events are
 * collected in lists that the test prints. The activity comes from AppletRun, so the plug-in sees
 * a launched applet activity.
 */
package com.syvonix.example

import android.app.Activity
import android.content.Intent
import bm.ActivityBinding
import bm.d_2
import bm.m_2
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.MopPlugin
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The mop plug-in's example host, the cross-platform UI host's part: it attaches the plug-in to its
 * activity with its activity binding and the plug-in's event channel, calls an API from its UI
 * side, hands its activity's results to the listeners, and listens on the channel.
 */
class MopExampleHost(override val activity: Activity) : ActivityBinding, d_2 {

    /**
     * Every callback answer in arrival order; when only one answer came, the first and last
     * entries are the same.
     */
    val answers = mutableListOf<String>()
    val events = mutableListOf<Any?>()
    var handler: d_2.d_3? = null
        private set
    private val plugin = MopPlugin()
    private val resultListeners = mutableListOf<m_2.a_2>()

    override fun addActivityResultListener(listener: m_2.a_2) {
        resultListeners += listener
    }

    /** The UI side listens as soon as the plug-in handles the channel. */
    override fun setStreamHandler(handler: d_2.d_3?) {
        // Listening starts at once with a null argument, and each event the plug-in sends is
        // appended to events.
        this.handler = handler
        handler?.onListen(null, object : d_2.b_2 {
            override fun success(event: Any?) {
                events += event
            }
        })
    }

    /** Attaches the plug-in, calls compressImage and forwards a result for request code 16777216; answers whether it was handled. */
    fun start(): Boolean {
        plugin.onAttachedToActivity(this, this)
        // The answer may arrive now or only after the activity result below; either way it lands
        // in answers.
        plugin.onCall("compressImage", """{"src":"../../x.png"}""", object : ICallback {
            override fun onSuccess(result: JSONObject?) {
                answers += "success $result"
            }

            override fun onFail() {
                answers += "fail"
            }

            override fun onFail(result: JSONObject?) {
                answers += "fail $result"
            }
        })
        // The result is canceled and carries no data; activityResult stops at the first listener
        // that handles it, and answers false when none do or none registered.
        return activityResult(16777216, Activity.RESULT_CANCELED, null)
    }

    /** An activity result, handed to the listeners until one handles it. */
    private fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        resultListeners.any { it.onActivityResult(requestCode, resultCode, data) }
}

/**
 * The README's mop example: runs the example host on an applet's activity (the activity whose
 * ApisManager holds the modules that take activity results) and prints the answers and the
 * channel's events.
 */
@RunWith(RobolectricTestRunner::class)
class MopExample {

    @Test
    fun start() {
        val host = MopExampleHost(AppletRun().activity)
        val handled = host.start()
        // first() throws if no answer has arrived.
        println("compressImage answered: ${host.answers.first()}")
        println("Activity result 16777216 handled: $handled, compressImage answered: ${host.answers.last()}")
        println("Channel listening: ${host.handler != null}, events received: ${host.events}")
    }
}
