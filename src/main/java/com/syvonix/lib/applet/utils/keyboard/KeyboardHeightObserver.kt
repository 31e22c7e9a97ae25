/*
 * Debounces keyboard height changes. Each new height cancels any pending dispatch and posts
 * dispatchRunnable 50 ms later on AppHandler's handler. Only the last height of a burst reaches
 * onKeyboardShown or onKeyboardHidden. attach registers with a provider and detach unregisters.
 */
package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.KeyboardHeightListener
import com.syvonix.lib.applet.utils.AppHandler

/**
 * Use a [HeightProvider] to observe keyboard height.
 */
open class KeyboardHeightObserver : KeyboardHeightListener {

    private var provider: HeightProvider? = null

    private var scheduled = false

    /**
     * Starts at 0, so an initial report of 0 is dropped and no hidden callback fires.
     */
    private var height = 0

    private val dispatchRunnable = Runnable {
        // A negative height triggers neither callback.
        when {
            height > 0 -> {
                onKeyboardShown(height)
            }
            height == 0 -> {
                onKeyboardHidden(height)
            }
        }

        scheduled = false
    }

    fun attach(provider: HeightProvider) {
        this.provider = provider
        provider.addObserver(this)
    }

    fun detach() {
        provider?.removeObserver(this)
        provider = null
    }

    open fun onKeyboardShown(height: Int) {
    }

    open fun onKeyboardHidden(height: Int) {
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int, isShowing: Boolean) {
        // this.height is set when the runnable is posted, so repeats of a pending height are
        // dropped and the pending dispatch still fires.
        if (this.height == height)
            return

        if (scheduled) {
            AppHandler.getHandler().removeCallbacks(dispatchRunnable)
        }
        AppHandler.getHandler().postDelayed(dispatchRunnable, 50)
        scheduled = true
        this.height = height
    }

}
