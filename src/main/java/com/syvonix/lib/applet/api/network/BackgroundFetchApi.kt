/*
 * Routes three background-fetch events to a BackgroundFetchHandler, which is built lazily on first
 * use from the application and the app context taken from the ApiListener; any other event fails
 * at once.
 */
package com.syvonix.lib.applet.api.network

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class BackgroundFetchApi(private val activity: Activity, private val apiListener: ApiListener) : BaseApi(activity) {

    companion object {
        private const val TAG = "BackgroundFetchModule"
    }

    private val backgroundFetchHandler by lazy { BackgroundFetchHandler(activity.application, apiListener.getAppContext()) }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Logs every event with its full parameters, which for setBackgroundFetchToken include the
        // token.
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            "setBackgroundFetchToken" -> backgroundFetchHandler.setBackgroundFetchToken(event, param, callback)
            "getBackgroundFetchToken" -> backgroundFetchHandler.getBackgroundFetchToken(event, param, callback)
            "getBackgroundFetchData" -> backgroundFetchHandler.getBackgroundFetchData(event, param, callback)
            else -> callback.onFail()
        }
    }

    /**
     * These three names must match the when branches above, or a listed event falls through to
     * onFail.
     */
    override fun apis(): Array<String> = arrayOf("setBackgroundFetchToken", "getBackgroundFetchToken", "getBackgroundFetchData")
}
