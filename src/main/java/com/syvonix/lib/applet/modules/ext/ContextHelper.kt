package com.syvonix.lib.applet.modules.ext

/** Small checks shared by the modules. */
object ContextHelper {

    /** Whether [value] equals one of [values]. */
    fun <T> isOneOf(value: T, values: Array<T>): Boolean = values.contains(value)
}
