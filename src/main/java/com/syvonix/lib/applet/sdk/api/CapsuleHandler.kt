/*
 * Offers overridable hooks for the capsule's close and more buttons. Each hook receives a handler
 * that wraps the home activity, so an override can close the applet or toggle the default more
 * menu.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.main.FinAppHomeActivity

open class CapsuleHandler {
    /**
     * The base implementation ignores both the click and the handler.
     */
    open fun onCloseButtonClick(
        context: Context,
        appId: String,
        handler: CloseButtonClickHandler
    ) {

    }

    open fun onMoreButtonClick(
        context: Context,
        appId: String,
        handler: MoreButtonClickHandler
    ) {

    }

    class CloseButtonClickHandler(private val activity: FinAppHomeActivity) {

        fun closeApplet() {
            activity.finAppletContainer.close()
        }
    }

    class MoreButtonClickHandler(private val activity: FinAppHomeActivity) {

        fun changeDefaultMoreMenuVisibility() {
            // Nothing happens when the container has no current page.
            activity.finAppletContainer.getCurrentPage()?.toggleDefaultMoreMenu()
        }
    }
}
