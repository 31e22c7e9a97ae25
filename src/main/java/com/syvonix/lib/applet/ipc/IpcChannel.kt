/*
 * Host-side handlers for what a running applet asks. onActive and onAppFailure maintain
 * FinAppClient.appletApiManager.currentAppletId. Profile, phone number, avatar, share, launch and
 * contact calls go to host handlers looked up by class name from FinAppClient.finAppConfig on
 * every call. feedback opens the feedback page over the applet's activity. With no handler,
 * callback methods answer onFailure(-1, null) and the boolean ones return false.
 */
package com.syvonix.lib.applet.ipc

import android.graphics.Bitmap
import android.os.RemoteException
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.userprofile.IUserProfileHandler
import com.syvonix.lib.applet.sdk.api.IHostApiHandler
import org.json.JSONObject

/**
 * The host side of a running applet, which the applet calls by API name. Calls the host has no
 * handler for fail.
 */
class IpcChannel {

    /** The applet [appId] is now the one in front. */
    fun onActive(appId: String?) {
        FinAppClient.appletApiManager.currentAppletId = appId
    }

    /** The applet [appId] failed to start. */
    fun onAppFailure(appId: String?, code: Int, message: String?) {
        FLog.e("IpcChannel", "onAppFailure $appId: $message($code)")
        // Clears the id only when the failing applet is the current one, so another applet's
        // failure leaves the active id alone.
        if (FinAppClient.appletApiManager.currentAppletId == appId) {
            FinAppClient.appletApiManager.currentAppletId = null
        }
    }

    /**
     * The user's profile from the host's [IUserProfileHandler], for the applet [appId] whose
     * [FinAppInfo] is given as JSON.
     */
    fun getUserProfile(appId: String?, finAppInfo: String, callback: IpcRequest.Callback) {
        val handler = IUserProfileHandler.getInstance(FinAppClient.finAppConfig?.userProfileHandlerClass)
        val context = FinAppEnv.getAppletActivity(appId)
        // Both the configured handler and the applet's activity are needed; if either is missing,
        // the call fails at once with code -1.
        if (handler == null || context == null) {
            return callback.onFailure(-1, null)
        }
        // The applet info arrives as JSON text and is parsed with the shared Gson instance.
        val info = gSon.fromJson(finAppInfo, FinAppInfo::class.java)
        handler.getUserProfileWithAppletInfo(context, info, object : IUserProfileHandler.UserProfileCallback {
            // The profile goes back as JSON text; a handler error goes back as its message with
            // code -1.
            override fun onSuccess(profile: JSONObject) = callback.onSuccess(profile.toString())

            override fun onError(error: String) = callback.onFailure(-1, error)
        })
    }

    /** The host's [IHostApiHandler], named in the config; null when none is. */
    private fun hostApiHandler() = IHostApiHandler.getInstance(FinAppClient.finAppConfig?.hostApiHandlerClass)

    fun getPhoneNumber(callback: IpcRequest.Callback?) {
        // With no handler, a non-null callback is told of failure with code -1, and a null
        // callback hears nothing.
        hostApiHandler()?.getPhoneNumber(callback) ?: callback?.onFailure(-1, null)
    }

    fun chooseAvatar(callback: IpcRequest.Callback?) {
        hostApiHandler()?.chooseAvatar(callback) ?: callback?.onFailure(-1, null)
    }

    /**
     * Hands the applet's share, [params] as JSON with its [bitmap], to the host's handler; with none
     * named it fails.
     */
    @Throws(RemoteException::class)
    fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IpcRequest.Callback) {
        hostApiHandler()?.shareAppMessage(params, bitmap, callback) ?: callback.onFailure(-1, null)
    }

    /**
     * Gives false when no host handler is named.
     */
    fun launchApp(appParameter: String?): Boolean = hostApiHandler()?.launchApp(appParameter) ?: false

    fun contact(params: String): Boolean = hostApiHandler()?.contact(params) ?: false

    /** A [request] from the page [pageKey] of the applet [appId]; the host side has no handler for it, so it is logged. */
    fun send(appId: String, pageKey: String, request: IpcRequest) {
        // Only logs; no answer is sent to the request.
        FLog.d("IpcChannel", "send $appId/$pageKey: $request")
    }

    /** Opens the feedback page, as a product suggestion, over the applet [appId]. */
    fun feedback(appId: String) {
        // With no activity for the applet, a warning is logged and nothing opens.
        val activity = FinAppEnv.getAppletActivity(appId) ?: return FLog.w("IpcChannel", "feedback $appId: no applet activity")
        FeedBackSubmitActivity.startActivity(activity, "proSuggestion", appId)
    }
}
