package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.widget.FrameLayout
import android.view.View

/**
 * The view the container shows while an applet starts. It is a View, so its attach and detach
 * mark the start and the end of loading; the failure layout turning visible marks a failure.
 * Callers switch the two layouts' visibility themselves.
 */
abstract class IFinAppletLoadingPage(context: Context) : FrameLayout(context) {

    /** Shown while the applet loads. */
    abstract val loadingLayout: View

    /** Shown when loading fails; may hold a TextView with id tvAppName. */
    abstract val failureLayout: View

    /** Puts the failure's title and message on the failure layout. */
    abstract fun onLoadingFailure(title: String, message: String)
}
