/*
 * Prints a failure's stack trace, then forwards the throwable to onFail.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal class FailureCallback(private val onFail: (Throwable) -> Unit) : Function1<Throwable, Unit> {

    override fun invoke(it: Throwable) {
        it.printStackTrace()
        onFail(it)
    }
}
