/*
 * Handles one queued event and tells the queue whether to continue.
 */
package com.syvonix.lib.applet.main.event

interface EventHandler {

    enum class HandleResult {
        HANDLE_NEXT_EVENT,
        WAIT_FOR_SIGNAL
    }

    fun handle(event: FinAppletApiEvent): HandleResult
}
