/*
 * When invoked, delivers the JSONObject fixed at construction to the callback's onSuccess and
 * ignores the Context; invoking it twice sends the same object twice.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context

import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

internal class ContextSuccessCallback(
    private val callback: ICallback,
    private val data: JSONObject
) : (Context) -> Unit {

    override operator fun invoke(it: Context) = notifySuccess(it)

    fun notifySuccess(it: Context) {
        callback.onSuccess(data)
    }
}
