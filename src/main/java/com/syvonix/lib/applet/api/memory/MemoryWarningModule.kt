/*
 * Lets the applet turn memory warnings on and off: an "onMemoryWarning" call with enable true
 * registers a callbacks object on the activity, and any other value unregisters it. The registered
 * flag stops the object from being registered twice and makes unregistering repeatable without
 * effect, and onDestroy unregisters as well. Trim events are reduced to three levels and sent to
 * the applet as "onMemoryWarningCallback".
 */
package com.syvonix.lib.applet.api.memory

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class MemoryWarningModule(private val activity: Activity) : BaseApi(activity) {

    /**
     * Created on first registration and reused afterwards, so unregistering removes the same
     * instance that was registered.
     */
    private val callbacks by lazy { MemoryWarningCallbacks(context) }
    private var registered = false

    private fun registerCallbacks() {
        if (registered.not()) {
            activity.registerComponentCallbacks(callbacks)
            registered = true
        }
    }

    private fun unregisterCallbacks() {
        if (registered) {
            activity.unregisterComponentCallbacks(callbacks)
            registered = false
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("MemoryWarningModule", "event: $event   param: $param ")
        when (event) {
            "onMemoryWarning" -> {
                // optBoolean reads a missing enable as false, so leaving it out unregisters.
                if (param.optBoolean("enable")) {
                    registerCallbacks()
                } else {
                    unregisterCallbacks()
                }
                callback.onSuccess(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallbacks()
    }

    override fun apis(): Array<String> {
        return arrayOf("onMemoryWarning")
    }

    internal class MemoryWarningCallbacks(private val context: Context) :
        MemoryComponentCallbacks() {

        override fun onTrimMemory(level: Int) {
            FLog.d("MemoryWarningModule", "onTrimMemory: $level")
            // Levels fold to three: up to RUNNING_MODERATE (5) stays moderate, 6 to 10 become
            // RUNNING_LOW, and anything above 10, such as 20 for UI_HIDDEN or 80 for COMPLETE, is
            // reported as RUNNING_CRITICAL (15).
            val newLevel = if (level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
            } else if (level > ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            } else {
                ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
            }
            // The level is delivered only when the context is a FinAppHomeActivity; otherwise it
            // is just logged.
            val obj = JSONObject()
            obj.put("level", newLevel)
            (context as? FinAppHomeActivity)?.subscribeHandler(
                "onMemoryWarningCallback",
                obj.toString(),
                0,
                null
            )
        }
    }
}
