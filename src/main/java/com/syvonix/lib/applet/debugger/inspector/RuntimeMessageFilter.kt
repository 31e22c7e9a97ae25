/*
 * A single shared instance names the one Runtime method from the developer tool that is kept from
 * V8; getIgnoredMethod always returns that fixed string.
 */
package com.syvonix.lib.applet.debugger.inspector

/**
 * Which "Runtime" message from the developer tool is not passed on to V8.
 */
class RuntimeMessageFilter private constructor() {

    /**
     * The runtime never waits for a debugger before running, so there is nothing to resume.
     */
    fun getIgnoredMethod(): String = "Runtime.runIfWaitingForDebugger"

    companion object {
        @JvmStatic
        val instance = RuntimeMessageFilter()
    }
}
