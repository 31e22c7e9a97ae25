package com.syvonix.lib.applet.page.view.moremenu

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * The actions of the more menu that other parts of the applet also start: forwarding the applet
 * and its feedback page.
 */
object MoreMenuHelper {

    /** Asks the applet's service for what to forward, telling it where the forward came [from]. */
    fun invokeForwardMenuAction(activity: FinAppHomeActivity, from: String) {
        activity.subscribeHandler("onShareAppMessage", JSONObject().put("from", from).toString(), activity.finAppletContainer.pageId, null)
    }

    /** Opens the feedback page through [open], given the applet's id. */
    fun goToFeedbackPage(activity: FinAppHomeActivity, open: (String) -> Unit) {
        open(activity.appId)
    }
}
