/*
 * Exposes five request-cache API names and routes each one to a RequestCacheHandler created on
 * first use. Add, delete-one, delete-many and clear go through the callback form of invoke.
 * getRequestCache is answered only by the synchronous form, which returns a JSON string.
 */
package com.syvonix.lib.applet.api.file

import android.app.Activity

import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class RequestCacheModule(
    val activity: Activity,
    val apiListener: ApiListener
) : SyncApi(activity) {

    companion object {
        private const val TAG = "RequestCacheModule"
    }

    private val requestCacheHandler: RequestCacheHandler by lazy {
        RequestCacheHandler(activity, apiListener)
    }


    override fun apis(): Array<String> {
        return arrayOf(
            "addRequestCache",
            "getRequestCache",
            "deleteRequestCache",
            "deleteRequestCaches",
            "clearRequestCaches"
        )
    }


    /**
     * Any event not matched below, getRequestCache included, ends in a bare cb.onFail(). Each
     * handled branch returns so that it does not also fail.
     */
    override fun invoke(event: String, param: JSONObject, cb: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "addRequestCache" -> {
                requestCacheHandler.addCache(event, param, cb)
                return
            }
            "deleteRequestCache" -> {
                requestCacheHandler.deleteCache(param, cb)
                return
            }
            "deleteRequestCaches" -> {
                requestCacheHandler.deleteCaches(param, cb)
                return
            }
            "clearRequestCaches" -> {
                requestCacheHandler.clearCaches(cb)
                return
            }
        }
        cb.onFail()
    }


    /**
     * Any other event gets an empty string. An exception while reading becomes an apiFail string
     * with an empty message instead of propagating to the caller.
     */
    override fun invoke(event: String, param: JSONObject): String {
        if (event != "getRequestCache") {
            return ""
        }
        FLog.d(TAG, "invoke(sync): $event ; param: $param")
        return try {
            requestCacheHandler.getCache(event, param)
        } catch (e: Exception) {
            FLog.e(TAG, "invoke: ", e)
            apiFail(event, "").toString()
        }
    }
}
