/*
 * Handles the single registered call, buttonOpenTypeEvent, whose params carry a method field that
 * selects the action. The getPhoneNumber, chooseAvatar, launchApp, feedback and contact actions go
 * through apiListener.invokeAidlServerApi to the server interface. getPhoneNumber first passes a
 * scope request through AppletScopeManager. share opens the forward menu directly. The share,
 * feedback and contact actions cast the context to FinAppHomeActivity, so they need that activity
 * as host.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.callbackDelegate
import com.syvonix.lib.applet.api.userDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import org.json.JSONObject

class ButtonApi(
    context: Context,
    val apiListener: ApiListener
) : BaseApi(context) {

    /**
     * Supplies the appId that keys the phone number scope request.
     */
    private val appContext = apiListener.getAppContext()

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback) {
        FLog.d("ButtonModule", "invoke event=$event param=$param")
        // A null event or param returns without calling the callback at all.
        if (event == null || param == null) {
            return
        }
        // Dispatch uses the method value inside param, not event; an unrecognized method does
        // nothing and never answers the callback.
        when (param.optString("method")) {
            "getPhoneNumber" -> {
                // A null appId falls back to an empty id for the scope manager.
                val authManager =
                    AppletScopeManager(context, appContext.getAppId() ?: "")
                val request = ScopeRequest().apply {
                    addScope("scope.getPhoneNumber")
                    setAlwaysRequest(true)
                }
                authManager.requestScope(request) { isGranted ->
                    authManager.authResultCallback("scope.getPhoneNumber", isGranted)
                    if (isGranted) {
                        apiListener.invokeAidlServerApi(param.optString("method")) {
                            it.getPhoneNumber(callback?.callbackDelegate())
                        }
                    } else {
                        callback.userDeny(event)
                    }
                }
            }
            "chooseAvatar" -> {
                apiListener.invokeAidlServerApi(param.optString("method")) {
                    it.chooseAvatar(callback?.callbackDelegate())
                }
            }
            "launchApp" -> {
                // appParameter is null when params or its appParameter key is missing, and is
                // passed to launchApp as null.
                val appParameter = param.optJSONObject("params")?.optString("appParameter")
                val method = param.optString("method")
                apiListener.invokeAidlServerApi(method) {
                    // launchApp's Boolean reply chooses between success with an empty object and
                    // onFail.
                    if (it.launchApp(appParameter)) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
            "share" -> {
                MoreMenuHelper.invokeForwardMenuAction(context as FinAppHomeActivity,
                    from = "button")
            }
            "feedback" -> {
                val method = param.optString("method")
                apiListener.invokeAidlServerApi(method) { server ->
                    MoreMenuHelper.goToFeedbackPage(context as FinAppHomeActivity) {
                        server.feedback(it)
                    }
                }
            }
            "contact" -> {
                val method = param.optString("method")
                // A missing params object becomes an empty one, so the defaults below can still be
                // added before sending.
                val params = param.optJSONObject("params") ?: JSONObject()
                val homeActivity = context as FinAppHomeActivity

                val finAppInfo = homeActivity.mFinAppInfo
                val sendMessageTitle = params.optString("sendMessageTitle")
                // Without a given title, the applet's own title is filled in.
                if (sendMessageTitle.isNullOrEmpty()) {
                    params.put("sendMessageTitle", finAppInfo.getAppTitle())
                }
                val sendMessagePath = params.optString("sendMessagePath")
                // Without a given path, the current page path is used with everything from its
                // last dot removed; for example, pages/home/index.html becomes pages/home/index. A
                // path with no dot is kept whole, and no current page gives an empty path.
                if (sendMessagePath.isNullOrEmpty()) {
                    var shortPagePath = homeActivity.getCurrentPage()?.getPagePath()
                    if (shortPagePath != null) {
                        var extensionStart = shortPagePath.lastIndexOf('.')
                        if (extensionStart < 0) extensionStart = shortPagePath.length

                        shortPagePath = shortPagePath.substring(0, extensionStart)
                    }
                    params.put("sendMessagePath", shortPagePath ?: "")
                }
                apiListener.invokeAidlServerApi(method) {
                    // The whole params object, defaults included, goes to the server as one JSON
                    // string; its Boolean reply chooses onSuccess or onFail.
                    if (it.contact(params.toString())) {
                        callback?.onSuccess(JSONObject())
                    } else {
                        callback?.onFail()
                    }
                }
            }
        }
    }

    override fun apis(): Array<String> = arrayOf(
        "buttonOpenTypeEvent"
    )
}
