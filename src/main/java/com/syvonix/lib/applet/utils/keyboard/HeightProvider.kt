/*
 * Contract for keyboard-height sources that register listeners and report the latest height.
 */
package com.syvonix.lib.applet.utils.keyboard

import com.syvonix.lib.applet.page.KeyboardHeightListener

interface HeightProvider {
    fun addObserver(observer: KeyboardHeightListener)
    fun removeObserver(observer: KeyboardHeightListener)
    fun getKeyboardHeight(): Int
}
