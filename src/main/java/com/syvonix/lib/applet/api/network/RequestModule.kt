/*
 * Exposes one request API that hands calls to a lazily built RequestModuleHandler and can route
 * them over the cellular network. When forceCellularNetwork is set and no delegate handler is
 * configured, there are three outcomes. If the current network type is mobile, the request is sent
 * directly. If no cellular connection exists, it fails with forceCellularNetworkError. Otherwise
 * it asks for a cellular network and sends through that network's socket factory. abortTask and
 * onDestroy pass through to the same handler.
 */
package com.syvonix.lib.applet.api.network

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.forceCellularNetworkError
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.NetworkUtils
import org.json.JSONObject

internal class RequestModule(context: Context, private val appContext: FinAppContext) :
        BaseApi(context) {

    companion object {
        private const val API_REQUEST = "request"
    }

    /**
     * Built on first access, so onDestroy creates it if no request or abort ran before.
     */
    private val requestModuleHandler by lazy {
        RequestModuleHandler(context, appContext)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                API_REQUEST
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_REQUEST -> {
                val forceCellularNetwork = param.optBoolean("forceCellularNetwork", false)
                val delegateHandler = requestModuleHandler.getNetworkRequestHandler(event, appContext.finAppConfig)
                // Forcing the cellular network only applies when no custom request handler is set
                if (forceCellularNetwork && delegateHandler == null) {
                    // On an active mobile network the default network is the cellular one, so the
                    // request goes out without a socket factory.
                    if (NetworkUtils.getNetworkType(context).let { it != null && it != "wifi" && it != "unknown" }) {
                        requestModuleHandler.request(event, param, callback, null)
                    } else if (!NetworkUtils.isCellularConnected(context)) {
                        callback.forceCellularNetworkError()
                    } else {
                        // The lambda receives null when no cellular network could be obtained.
                        NetworkUtils.requestCellularNetwork(context) { network ->
                            if (network != null) {
                                // Sockets from this factory are bound to the cellular network
                                // instead of the default one.
                                requestModuleHandler.request(event, param, callback, network.socketFactory)
                            } else {
                                callback.forceCellularNetworkError()
                            }
                        }
                    }
                } else {
                    // Also covers the case where a delegate handler exists, in which
                    // forceCellularNetwork is ignored.
                    requestModuleHandler.request(event, param, callback, null)
                }
            }
            else -> callback.onFail()
        }
    }

    fun abortTask(taskId: String) {
        requestModuleHandler.abortTask(taskId)
    }

    override fun onDestroy() {
        requestModuleHandler.destroy()
    }

}
