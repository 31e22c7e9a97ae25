package com.syvonix.lib.applet.rpc.message

/**
 * Part of the V8 debugger: a build without the debugger lacks this class, so reading [flags]
 * is how AppService learns whether the debugger engine can be used.
 */
object V8DebuggerHolder {

    /** Debugger feature flags; this build sets none. */
    val flags: Int = 0
}
