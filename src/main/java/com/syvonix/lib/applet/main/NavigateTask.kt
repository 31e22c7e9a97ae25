/*
 * Builds an ApiEvent from the action and the resolved url and enqueues it on the container.
 * ApiEventListener handles the event, and ApiResultLambda dispatches the action on the result.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.event.ApiEvent
import com.syvonix.lib.applet.modules.ext.getString
import com.syvonix.lib.applet.modules.ext.nullIfEmpty

internal class NavigateTask(
        val container: FinAppletContainer,
        val action: String,
        val params: String,
        val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        val url = container.apiDispatcher?.resolveUrl(getString(params, "url", ""))
        // An empty action or url becomes null. Both Boolean flags are always false here, whereas
        // LaunchPageTask sets the first one for appLaunch.
        val event = ApiEvent(
                nullIfEmpty(action),
                nullIfEmpty(url),
                false,
                false,
                ApiEventListener(this)
        )
        container.enqueueApiEvent(event, ApiResultLambda(this))
    }
}
