/*
 * Hides the soft keyboard for the activity it was built with, through KeyboardUtils.
 */
package com.syvonix.lib.applet.page.input

import android.app.Activity
import com.syvonix.lib.applet.utils.KeyboardUtils

/**
 * The applet's keyboard for editors that ask for a custom one; the system keyboard stands for it.
 */
class KeyboardHelper(private val activity: Activity) {

    fun hideKeyboard() {
        KeyboardUtils.hideKeyboard(activity)
    }
}
