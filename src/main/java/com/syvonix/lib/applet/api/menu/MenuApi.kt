/*
 * Serves the one event getMenuButtonBoundingClientRect by taking the capsule's button container
 * from the hosting FinAppHomeActivity, having a lazily built MenuHandler measure it, and returning
 * that JSON through the callback; other events get no callback at all.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class MenuApi(
        activity: Activity
) : BaseApi(activity) {

    private val menuHandler by lazy { MenuHandler(activity) }

    /**
     * Calls onFail when the context is not a FinAppHomeActivity or the capsule has no button
     * container.
     */
    private fun respondWithMenuRect(callback: ICallback) {
        val activity = context as? FinAppHomeActivity
            ?: return callback.onFail()
        val container = activity.finAppletContainer.capsuleView.buttonContainer
            ?: return callback.onFail()
        callback.onSuccess(menuHandler.getMenuButtonBoundingClientRect(container))
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> respondWithMenuRect(callback)
            else -> {}
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("getMenuButtonBoundingClientRect")
    }

}
