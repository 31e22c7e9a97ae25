/*
 * Exposes the initVConsole bridge event. It shows the container's vConsole button only when
 * VConsoleManager allows a console for this activity; otherwise it reports failure.
 */
package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.vconsole.VConsoleManager
import org.json.JSONObject

class VConsoleApi constructor(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "initVConsole" -> handleInitVConsole(callback)
        }
    }

    private fun handleInitVConsole(callback: ICallback) {
        if (VConsoleManager.canShowConsole(activity)) {
            activity.finAppletContainer.vConsoleManager().showButton()
            // Success carries a null payload.
            callback.onSuccess(null)
        } else {
            // onFail is called without an error object, so the caller gets no reason.
            callback.onFail()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("initVConsole")
    }
}
