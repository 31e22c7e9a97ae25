/*
 * Click listener that dismisses the given dialog, whichever view was clicked.
 */
package com.syvonix.lib.applet.main

import android.app.Dialog
import android.view.View

internal class DismissOnClickListener(
    private val dialog: Dialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
