/*
 * Queue contract: enqueue with an optional result callback, cancel by key, busy check.
 */
package com.syvonix.lib.applet.main.event

interface EventQueue {

    fun enqueue(event: FinAppletApiEvent, callback: ((Boolean) -> Unit)?)

    fun cancel(key: String)

    fun isBusy(): Boolean

}
