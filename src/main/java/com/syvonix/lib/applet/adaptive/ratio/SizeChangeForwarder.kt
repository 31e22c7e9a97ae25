/*
 * Passes each content size change straight on to the wrapped SizeUpdater.
 */
package com.syvonix.lib.applet.adaptive.ratio

internal class SizeChangeForwarder(private val updater: SizeUpdater) : (Int, Int) -> Unit {

    override fun invoke(newContentWidth: Int, newContentHeight: Int) {
        updater(newContentWidth, newContentHeight)
    }
}
