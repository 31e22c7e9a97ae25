/*
 * Receives keyboard height changes; orientation changes are optional, as their default does
 * nothing.
 */
package com.syvonix.lib.applet.page

/**
 * Told when the soft keyboard's height or the screen's orientation changes.
 */
interface KeyboardHeightListener {
    fun onKeyboardHeightChanged(height: Int, orientation: Int, isShowing: Boolean)

    fun onOrientationChanged(oldOrientation: Int, newOrientation: Int) {
    }
}
