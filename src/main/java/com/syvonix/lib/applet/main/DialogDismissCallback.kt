/*
 * Dialog result handler that hides the page's loading indicator and then runs onDismiss, whatever
 * the message or success flag.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.AppletPage
import com.syvonix.lib.applet.widget.WidgetDialogs

internal class DialogDismissCallback(
    private val page: AppletPage,
    private val onDismiss: () -> Unit
) : WidgetDialogs.DialogCallback {
    override fun onResult(message: String?, success: Boolean) {
        page.hideLoading()
        onDismiss()
    }
}
