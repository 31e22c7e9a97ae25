/*
 * Serves getUserProfile to a mini-app. It first asks AppletScopeManager for the scope.userInfo
 * permission and only on approval forwards the request over IPC through the ApiListener. The reply
 * is mapped onto the caller's ICallback: a JSON string becomes a success, and a null reply or an
 * error becomes a failure built by apiFail. A denied scope ends in authDeny instead.
 */
package com.syvonix.lib.applet.api.userprofile

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcRequest
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.common.getGSon
import org.json.JSONObject

internal class UserProfileApi(
    context: Context,
    private val apiListener: ApiListener
) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getUserProfile" -> {
                requestUserProfile(event, param, callback)
            }
        }
    }

    private fun requestUserProfile(event: String, param: JSONObject, callback: ICallback) {
        val appContext = apiListener.getAppContext()
        // A null appId is passed on as an empty string rather than stopping the request.
        val scopeManager = AppletScopeManager(context, appContext.appId ?: "")

        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.userInfo")
        scopeRequest.setAlwaysRequest(true)

        scopeManager.requestScope(scopeRequest) { isAuthOK ->
            if (isAuthOK) {
                val clsName = appContext.finAppConfig.userProfileHandlerClass
                // Without a configured userProfileHandlerClass, the API is reported as
                // unimplemented and no IPC call is made.
                if (clsName.isNullOrEmpty()) {
                    return@requestScope apiUnimplemented(callback, event)
                }
                apiListener.invokeAidlServerApi("getUserProfile") {
                    // call main-process api
                    it.getUserProfile(
                        appContext.appId,
                        getGSon().toJson(appContext.finAppInfo),
                        object : IpcRequest.Callback() {
                            override fun onCancel() {
                                // useless here
                            }

                            override fun onSuccess(result: String?) {
                                // A null reply counts as failure; otherwise the string is parsed
                                // into a JSON object and returned as the success payload.
                                if (result != null) {
                                    callback.onSuccess(JSONObject(result))
                                } else {
                                    callback.onFail(apiFail(event))
                                }
                            }

                            override fun onFailure(code: Int, message: String?) {
                                // The numeric code is not passed on; only a non-empty message
                                // changes the failure payload.
                                if (message.isNullOrEmpty()) {
                                    callback.onFail(apiFail(event))
                                } else {
                                    callback.onFail(apiFail(event, message))
                                }
                            }
                        })
                }
            } else {
                authDeny(callback, event)
            }
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("getUserProfile")
    }
}
