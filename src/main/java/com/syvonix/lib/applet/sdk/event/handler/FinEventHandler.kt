/*
 * A single callback that takes an event name and an argument, and may return an answer.
 */
package com.syvonix.lib.applet.sdk.event.handler

/**
 * Answers one named event passed between the library and the host.
 */
interface FinEventHandler {
    fun customInvoke(event: String, param: Any?): Any?
}
