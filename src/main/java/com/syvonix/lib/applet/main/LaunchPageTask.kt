/*
 * Builds a navigation ApiEvent for a page launch and enqueues it on the container.
 * NavigationEventListener handles the event and NavigationResultLambda dispatches on the result;
 * unlike NavigateTask, this task carries a reload flag.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.ApiEvent
import com.syvonix.lib.applet.modules.ext.getString
import com.syvonix.lib.applet.modules.ext.nullIfEmpty

internal class LaunchPageTask(
    val container: FinAppletContainer,
    val action: String,
    val params: String,
    val reload: Boolean,
    val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        // The dispatcher resolves the url field of params, which defaults to empty; with no
        // dispatcher, url is null.
        val url = container.apiDispatcher?.resolveUrl(getString(params, "url", ""))
        val event = ApiEvent(
            nullIfEmpty(action),
            nullIfEmpty(url),
            action == "appLaunch",
            false,
            NavigationEventListener(this)
        )
        container.enqueueApiEvent(event, NavigationResultLambda(this))
    }
}
