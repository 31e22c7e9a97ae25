/*
 * Handles a queued event for a LaunchPageTask by dispatching the event name, params, reload flag,
 * callback and page id. The result tells the queue whether to go on or wait.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.event.ApiEvent
import com.syvonix.lib.applet.main.event.EventHandler
import com.syvonix.lib.applet.main.event.EventHandler.HandleResult

class NavigationEventListener internal constructor(private val task: LaunchPageTask) : EventHandler {

    override fun handle(event: ApiEvent): HandleResult {
        task.container.apiDispatcher?.let {
            if (it.dispatch(event.name, task.params, task.reload, task.callback, task.container.pageId)) {
                return if (task.action == "navigateBack") {
                    HandleResult.HANDLE_NEXT_EVENT
                } else {
                    HandleResult.WAIT_FOR_SIGNAL
                }
            }
        }
        // When nothing was dispatched, appLaunch still waits for a signal, while other actions let
        // the queue move on.
        return if (task.action == "appLaunch") {
            HandleResult.WAIT_FOR_SIGNAL
        } else {
            HandleResult.HANDLE_NEXT_EVENT
        }
    }

}
