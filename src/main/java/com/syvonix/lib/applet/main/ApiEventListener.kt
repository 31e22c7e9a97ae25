/*
 * Handles a queued ApiEvent for a NavigateTask by passing the task's callback, the event name, its
 * params and the container's page id to the API dispatcher. The dispatch outcome tells the event
 * queue whether to move on or wait.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.event.ApiEvent
import com.syvonix.lib.applet.main.event.EventHandler
import com.syvonix.lib.applet.main.event.EventHandler.HandleResult

class ApiEventListener internal constructor(private val task: NavigateTask) : EventHandler {

    override fun handle(event: ApiEvent): HandleResult {
        task.container.apiDispatcher?.let {
            if (it.dispatch(task.callback, event.name, task.params, task.container.pageId)) {
                // A dispatched navigateBack lets the queue handle the next event at once, while
                // any other dispatched action waits for a signal.
                return if (task.action == "navigateBack") {
                    HandleResult.HANDLE_NEXT_EVENT
                } else {
                    HandleResult.WAIT_FOR_SIGNAL
                }
            }
        }
        // The queue moves on when there is no dispatcher or when dispatch returns false.
        return HandleResult.HANDLE_NEXT_EVENT
    }
}
