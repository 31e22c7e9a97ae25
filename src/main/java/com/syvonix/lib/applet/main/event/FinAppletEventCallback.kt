/*
 * Routes every way of reporting a launch step into recordEvent, which is the only method an
 * implementer must write.
 */
package com.syvonix.lib.applet.main.event

/**
 * Records the named steps of an applet's launch.
 */
interface FinAppletEventCallback {

    fun recordEvent(name: String, shouldInterrupt: Boolean, extras: Map<String, Any>? = null)

    fun onEvent(name: String, shouldInterrupt: Boolean, extras: Map<String, Any>? = null) =
        recordEvent(name, shouldInterrupt, extras)

    fun send(name: String, shouldInterrupt: Boolean, extras: Map<String, Any>? = null) =
        recordEvent(name, shouldInterrupt, extras)

    companion object {
        // A static form for callers that hold only a callback; it passes no extras.
        fun send(callback: FinAppletEventCallback, name: String, shouldInterrupt: Boolean) =
            callback.recordEvent(name, shouldInterrupt)
    }
}
