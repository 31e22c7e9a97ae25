/*
 * Carries a queued event's name, key and queue flags, and hands itself to its handler.
 */
package com.syvonix.lib.applet.main.event

data class FinAppletApiEvent(
    val name: String,
    val key: String,
    val isKeyEvent: Boolean,
    val isDiscardedWhenBusy: Boolean,
    val handler: EventHandler
) {

    fun handle(): EventHandler.HandleResult {
        return handler.handle(this)
    }
}
