// Stand-in for the J2V8 engine's V8 runtime. No native V8 library ships with this build, so a
// runtime cannot be created: the factory fails with UnsatisfiedLinkError, as a failed native load
// does, and the callers' Throwable handling takes over. With no runtime there is never an
// instance, so the instance members below are never reached; those that would need the engine
// fail the same way.
package com.eclipsesource.v8

class V8 private constructor() {

    /** Receives what the runtime's DevTools inspector sends: answers and events, as JSON text. */
    fun interface InspectorListener {
        fun onMessage(message: String)
    }

    /** Runs [script]; [scriptName] and [lineNumber] name it in errors and in the debugger. */
    fun executeVoidScript(script: String, scriptName: String?, lineNumber: Int): Unit =
        throw UnsatisfiedLinkError(NO_V8)

    /** Runs [script] and answers its value. */
    fun executeScript(script: String): Any? = throw UnsatisfiedLinkError(NO_V8)

    /** Makes the public methods of [receiver] callable from JS as the global object [name]. */
    fun registerJavaObject(receiver: Any, name: String): Unit = throw UnsatisfiedLinkError(NO_V8)

    /** Opens a DevTools inspector session on the runtime; what it sends goes to [listener]. */
    fun startInspector(listener: InspectorListener): Unit = throw UnsatisfiedLinkError(NO_V8)

    /** Hands one DevTools protocol message (JSON text) to the inspector session. */
    fun dispatchInspectorMessage(message: String): Unit = throw UnsatisfiedLinkError(NO_V8)

    /** Releases the runtime. No runtime is ever created, so there is nothing to release. */
    fun close() {
    }

    companion object {
        private const val NO_V8 = "no V8 engine in this build"

        @JvmStatic
        fun createV8RuntimeForSyvonix(globalAlias: String?, libraryPath: String?): V8 =
            throw UnsatisfiedLinkError("$NO_V8 (library $libraryPath)")
    }
}
