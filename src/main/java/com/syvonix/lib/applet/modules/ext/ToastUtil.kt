/*
 * Lets Java code show a short toast through the shortToast extension.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context

/**
 * Short toasts for Java callers.
 */
object ToastUtil {

    @JvmStatic
    fun showToast(context: Context, message: String) = context.shortToast(message)
}
