/*
 * Takes the five routing events and passes each, with its params as a JSON string and its
 * callback, to a NavigateTask posted through HANDLER. invoke returns before the navigation runs,
 * and this class never answers the callback itself.
 */
package com.syvonix.lib.applet.api.ui

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.NavigateTask
import org.json.JSONObject

/**
 * The route events of the applet's JS: each is queued for the page stack on the main thread, and
 * the dispatcher answers it once it runs.
 */
class RouteApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        HANDLER.post(NavigateTask(activity.finAppletContainer, event, param.toString(), callback))
    }

    override fun apis() = arrayOf("navigateTo", "redirectTo", "navigateBack", "switchTab", "reLaunch")
}
