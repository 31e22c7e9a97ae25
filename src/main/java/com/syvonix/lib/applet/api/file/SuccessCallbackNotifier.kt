/*
 * Passes each JSONObject it receives straight to the wrapped callback's onSuccess, with no tag or
 * wrapping added.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class SuccessCallbackNotifier(private val callback: ICallback) : (JSONObject) -> Unit {

    override operator fun invoke(it: JSONObject) = notifySuccess(it)

    fun notifySuccess(it: JSONObject) {
        callback.onSuccess(it)
    }
}
