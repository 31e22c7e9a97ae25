// Stand-in for an obfuscated lifecycle-state enum (a lifecycle library's State under a shrunk name),
// which no registry serves under this name: the states in order, and `a` as isAtLeast.
package com.syvonix.lib.applet.h.a_2

enum class c_2 {
    DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED;

    fun a(state: c_2): Boolean = this >= state
}
