/*
 * Holds one launch task's outcome. isSuccess depends only on value, so a null value with a null
 * error still counts as failure.
 */
package com.syvonix.lib.applet.main.load

/**
 * The outcome of one launch task: a value, or the error it failed with. A value counts as success
 * even beside an error, as a subpackaged applet's download reports.
 */
class LoadResult<V, E>(val value: V?, val error: E?) {

    val isSuccess: Boolean
        get() = value != null

    override fun toString() = "LoadResult(value=$value, error=$error)"
}
