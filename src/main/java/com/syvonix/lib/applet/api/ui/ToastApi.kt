/*
 * Routes the four toast and loading calls to the toast view of the current page. All work is
 * posted through HANDLER, and the callback is answered inside the posted block.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/** The applet's toast and loading, shown and hidden on the current page's toast view. */
class ToastApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        HANDLER.post {
            // When there is no current page, page core or toast view, the call fails and nothing
            // is shown.
            val toast = activity.finAppletContainer.getCurrentPage()?.pageCore?.toastView ?: return@post callback.onFail()
            when (event) {
                "showToast" -> toast.show(false, param.toString())
                "showLoading" -> toast.show(true, param.toString())
                else -> toast.hide(event, param.toString())
            }
            // All three branches reach this success answer.
            callback.onSuccess(null)
        }
    }

    override fun apis() = arrayOf("showToast", "showLoading", "hideToast", "hideLoading")
}
