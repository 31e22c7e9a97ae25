// Stand-in for the J2V8 engine's V8 runtime. No native V8 library ships with this build, so a
// runtime cannot be created: the factory fails with UnsatisfiedLinkError, as a failed native load
// does, and the callers' Throwable handling takes over.
package com.eclipsesource.v8

class V8 private constructor() {

    /** Releases the runtime. No runtime is ever created, so there is nothing to release. */
    fun close() {
    }

    companion object {
        @JvmStatic
        fun createV8RuntimeForSyvonix(globalAlias: String?, libraryPath: String?): V8 =
            throw UnsatisfiedLinkError("no V8 engine in this build (library $libraryPath)")
    }
}
