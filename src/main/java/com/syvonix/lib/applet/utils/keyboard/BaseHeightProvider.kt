/*
 * Holds the last orientation and keyboard height and notifies the registered listeners only of
 * values that change. A subclass measures and calls dispatchState. An orientation change is
 * reported before a height change, and each stored value is updated only after its listeners have
 * been notified.
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity

import com.syvonix.lib.applet.modules.ext.notify
import com.syvonix.lib.applet.page.KeyboardHeightListener

import java.util.LinkedList

abstract class BaseHeightProvider(activity: Activity) : HeightProvider {

    private val observers = LinkedList<KeyboardHeightListener>()

    private var orientation: Int =
        activity.resources.configuration.orientation
    /**
     * Starting at -1 means the first dispatch always notifies, even a height of 0.
     */
    private var keyboardHeight: Int = -1

    /**
     * A duplicate registration is ignored, so a listener is called once per event.
     */
    override fun addObserver(observer: KeyboardHeightListener) {
        if (observers.contains(observer))
            return
        observers.add(observer)
    }

    override fun getKeyboardHeight(): Int {
        return keyboardHeight
    }

    override fun removeObserver(observer: KeyboardHeightListener) {
        if (!observers.contains(observer))
            return
        observers.remove(observer)
    }

    fun dispatchState(
        keyboardHeight: Int,
        orientation: Int,
        isShowing: Boolean
    ) {
        if (orientation != this.orientation) {
            observers.notify {
                // Listeners get the old value first. That works because this.orientation is
                // replaced only after the notify.
                it.onOrientationChanged(this.orientation, orientation)
            }
            this.orientation = orientation
        }

        if (this.keyboardHeight != keyboardHeight) {
            observers.notify {
                it.onKeyboardHeightChanged(keyboardHeight, orientation, isShowing)
            }
            this.keyboardHeight = keyboardHeight
        }
    }

}
