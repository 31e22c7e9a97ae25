/*
 * Lets an applet turn the before-unload alert on or off for one of its pages. invoke reads the
 * webviewId from the params, plus the message when enabling, and passes them to
 * setBeforeUnloadAlert. That method reaches the page through the host activity's container. The
 * callback gets success only when a matching page was reached, and failure otherwise.
 */
package com.syvonix.lib.applet.api.ui

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AlertApi(
    context: Context
) : BaseApi(context) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("AlertModule", "invoke event=$event param=$param")
        when (event) {
            "enableAlertBeforeUnload" -> {
                // optInt gives 0 when webviewId is missing, so the call then targets whatever page
                // id 0 matches, if any.
                val webviewId = param.optInt("webviewId")
                val message = param.optString("message")
                if (setBeforeUnloadAlert(webviewId, true, message)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            "disableAlertBeforeUnload" -> {
                val webviewId = param.optInt("webviewId")
                if (setBeforeUnloadAlert(webviewId, false)) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Casts context to FinAppHomeActivity, so this API works only when built with that activity;
     * any other context throws ClassCastException here.
     */
    private fun setBeforeUnloadAlert(
        webviewId: Int,
        enable: Boolean,
        message: String = ""
    ): Boolean {
        // Stays false unless invokeOnPage runs the block before it returns, which is how an
        // unmatched webviewId becomes onFail.
        var result = false
        (context as FinAppHomeActivity).finAppletContainer.invokeOnPage(webviewId) {
            if (enable) {
                it.enableAlertBeforeUnload(message)
            } else {
                it.disableAlertBeforeUnload()
            }
            result = true
        }
        return result
    }

    override fun apis() = arrayOf(
        "enableAlertBeforeUnload",
        "disableAlertBeforeUnload"
    )
}
