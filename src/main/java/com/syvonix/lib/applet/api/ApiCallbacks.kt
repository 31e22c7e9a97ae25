/*
 * Wraps a callback so that its answers always reach the wrapped one on the activity's UI thread,
 * and are dropped once the activity is finishing.
 */
package com.syvonix.lib.applet.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Callbacks that wrap another.
 */
object ApiCallbacks {

    /** Hands answers to [callback] on the UI thread of [activity], while it is not finishing. */
    class ActivityCallback(private val activity: Activity, private val callback: ICallback) : ICallback {

        override fun onSuccess(result: JSONObject?) = post { callback.onSuccess(result) }

        override fun onFail() = post { callback.onFail() }

        override fun onFail(result: JSONObject?) = post { callback.onFail(result) }

        private fun post(answer: () -> Unit) {
            activity.runOnUiThread {
                // This is checked when the posted block runs, not when the answer arrives, so an
                // answer that comes as the activity closes is never delivered.
                if (!activity.isFinishing) {
                    answer()
                }
            }
        }
    }
}
