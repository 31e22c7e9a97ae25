/*
 * A contract for pushing named events into the service JS, optionally for a view and with a result
 * callback, and for running raw scripts.
 */
package com.syvonix.lib.applet.service

import android.webkit.ValueCallback

/**
 * The applet's service layer as the native side talks to it: events sent to its JS, and scripts
 * run in it.
 */
interface IAppService {

    fun subscribeHandler(event: String?, msg: String?)

    fun subscribeHandler(event: String?, params: String?, viewId: Int?)

    fun subscribeHandler(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?)

    fun evaluateJavascript(js: String, callback: ValueCallback<String>?)
}
