/*
 * Completion hook passed to prepareAsyncWithCallback. Adapter is an empty implementation that
 * callers can extend.
 */
package com.syvonix.lib.applet.media.video

/** Called once when a prepare asked for with it is done. */
interface PreparedCallback {
    fun onPrepared()

    /** A callback that does nothing unless overridden. */
    open class Adapter : PreparedCallback {
        override fun onPrepared() {}
    }
}
