package com.syvonix.lib.applet.main.event

/** A route event, under the name the route tasks use. */
typealias ApiEvent = FinAppletApiEvent

/**
 * A route event from a task's possibly missing action and url; a missing name makes the event
 * one the queue rejects.
 */
fun ApiEvent(name: String?, key: String?, isKeyEvent: Boolean, isDiscardedWhenBusy: Boolean, handler: EventHandler) =
    FinAppletApiEvent(name.orEmpty(), key.orEmpty(), isKeyEvent, isDiscardedWhenBusy, handler)
