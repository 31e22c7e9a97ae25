/*
 * A process-wide registry keyed by subscription id. dispatch walks the subscriptions in insertion
 * order and invokes each one whose event matches.
 */
package com.syvonix.lib.applet.sdk.event.helper

import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler

/**
 * The named events passed between the library and the host: a handler subscribed under an event
 * hears each dispatch of it; a later subscription under the same id replaces the earlier one.
 */
object EventHelper {

    private val handlers = LinkedHashMap<String, Pair<String, FinEventHandler>>()

    fun subscribeHandler(event: String, params: String?, handler: FinEventHandler, id: String) {
        // params is not stored. Subscribing again under an existing id keeps that id's original
        // place in dispatch order.
        handlers[id] = event to handler
    }

    /** Sends [param] to the handlers of [event]; the last one's answer is returned. */
    fun dispatch(event: String, param: Any?): Any? {
        var result: Any? = null
        handlers.values.filter { it.first == event }.forEach { result = it.second.customInvoke(event, param) }
        // With no matching handler the result is null, and a last handler that answers null hides
        // any earlier answers.
        return result
    }
}
