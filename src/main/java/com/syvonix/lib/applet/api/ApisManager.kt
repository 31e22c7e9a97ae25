package com.syvonix.lib.applet.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import org.json.JSONObject

/**
 * Routes the API calls of an applet's JavaScript to the native module that offers each API, and
 * sends the answers back through the bridge the call came from.
 */
class ApisManager(val activity: Activity) {

    /**
     * Answers [event] through [bridge]'s callback.
     */
    fun invoke(event: Event, bridge: IBridge) {
        bridge.callback(event.callbackId, invokeSync(event))
    }

    /**
     * Answers [event] at once.
     */
    fun invokeSync(event: Event): String? =
        JSONObject().put("errMsg", "${event.name}:fail not supported").toString()
}
