/*
 * Groups the callback through which widget dialogs report their outcome.
 */
package com.syvonix.lib.applet.widget

/** The applet's widget dialogs. */
object WidgetDialogs {

    /** Told how a dialog ended: its message, and whether it succeeded. */
    interface DialogCallback {
        fun onResult(message: String?, success: Boolean)
    }
}
