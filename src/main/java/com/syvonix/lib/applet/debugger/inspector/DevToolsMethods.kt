package com.syvonix.lib.applet.debugger.inspector

/**
 * The DevTools protocol methods that J2V8DebuggerEngine treats apart from the others, which go to
 * V8's inspector as they come.
 */
object DevToolsMethods {

    /** Rebuilt from its id, method and params and dispatched through V8Messenger. */
    @JvmStatic
    fun getV8Method(): String = "Runtime.evaluate"

    /** Seen by DebugMessageBus, then passed on to V8. */
    @JvmStatic
    fun getPageMethod(): String = "Page.enable"

    /** Seen by DebugMessageBus, then passed on to V8. */
    @JvmStatic
    fun getNetworkMethod(): String = "Network.enable"

    /**
     * Seen by DebugMessageBus, which then lets the engine load scripts, so that the developer tool
     * hears of each one; then passed on to V8.
     */
    @JvmStatic
    fun getDebuggerMethod(): String = "Debugger.enable"
}
