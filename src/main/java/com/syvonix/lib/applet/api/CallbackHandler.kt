/*
 * Builds the errMsg objects that modules answer with and hands them to an ICallback, and adapts an
 * ICallback into the host side's IpcRequest callback. Most helpers come both as a top-level
 * function and as an extension, for Kotlin and Java callers.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcRequest
import org.json.JSONObject

/*
 * The answers of API calls: {"errMsg":"<event>:ok"} on success, {"errMsg":"<event>:fail <reason>"}
 * on failure.
 */

fun apiOk(event: String?): JSONObject = JSONObject().put("errMsg", "$event:ok")

/**
 * The extension compiles to the same static signature as apiOk(String), so it needs another JVM
 * name. The apiFailOf overloads differ in their parameters and can share one name.
 */
@JvmName("apiOkOf")
fun String.apiOk(): JSONObject = apiOk(this)

fun apiOkString(event: String?): String = apiOk(event).toString()

fun apiFail(event: String?): JSONObject = JSONObject().put("errMsg", "$event:fail")

/**
 * apiFail("getLocation", "timeout") gives {"errMsg":"getLocation:fail timeout"}. A null message
 * gives "getLocation:fail null", and a null event renders as null:fail.
 */
fun apiFail(event: String?, message: String?): JSONObject = JSONObject().put("errMsg", "$event:fail $message")

fun apiFail(event: String?, e: Throwable): JSONObject = apiFail(event, e.message)

@JvmName("apiFailOf")
fun String.apiFail(): JSONObject = apiFail(this)

@JvmName("apiFailOf")
fun String.apiFail(message: String?): JSONObject = apiFail(this, message)

@JvmName("apiFailOf")
fun String.apiFail(e: Throwable): JSONObject = apiFail(this, e)

fun apiFailString(event: String?): String = apiFail(event).toString()

fun String.apiFailString(message: String?): String = apiFail(this, message).toString()

fun authDeny(callback: ICallback, event: String?) = callback.onFail(apiFail(event, "auth deny"))

@JvmName("authDenyOf")
fun ICallback.authDeny(event: String?) = authDeny(this, event)

fun unauthorizedMsg(event: String?, permissions: List<String>?): String = "$event:fail unauthorized"

fun ICallback.unauthorized(event: String?, permissions: List<String>?) =
    onFail(JSONObject().put("errMsg", unauthorizedMsg(event, permissions)))

fun disableAuthorizedMsg(event: String?): String = "$event:fail unauthorized disableauthorized"

fun ICallback.disableAuthorized(event: String?) = onFail(JSONObject().put("errMsg", disableAuthorizedMsg(event)))

fun apiUnimplemented(callback: ICallback, event: String?) = callback.onFail(apiFail(event, "unimplemented"))

fun ICallback.userDeny(event: String?) = onFail(apiFail(event, "user deny"))

fun ICallback.disabled(event: String?) = onFail(apiFail(event, "disabled"))

/**
 * The errMsg is the bare word cancel, with no event name.
 */
fun ICallback.cancelAsFail() = onFail(JSONObject().put("errMsg", "cancel"))

/** This callback as the host side's callback: its JSON text answers success. */
fun ICallback.callbackDelegate(): IpcRequest.Callback {
    val callback = this
    return object : IpcRequest.Callback() {
        /**
         * Success text must be a JSON object or JSONObject throws; null text answers
         * onSuccess(null). A failure drops its code and message.
         */
        override fun onSuccess(result: String?) = callback.onSuccess(result?.let { JSONObject(it) })

        override fun onFailure(code: Int, message: String?) = callback.onFail()

        override fun onCancel() = callback.cancelAsFail()
    }
}

/**
 * The message becomes the whole errMsg, with no event prefix added.
 */
fun fail(callback: ICallback, message: String?) = callback.onFail(JSONObject().put("errMsg", message))

@JvmName("failOf")
fun ICallback.fail(message: String?) = fail(this, message)
