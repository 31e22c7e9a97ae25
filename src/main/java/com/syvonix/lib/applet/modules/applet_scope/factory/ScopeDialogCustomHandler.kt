/*
 * Lets the host customize the scope dialog through a subclass that is created reflectively by
 * class name. Its open hooks supply an optional custom view and flags for hiding the title and
 * description, the location option and the button. allow and deny forward to invokers that the
 * module sets internally, and until those are set, calling allow or deny does nothing.
 */
package com.syvonix.lib.applet.modules.applet_scope.factory

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

open class ScopeDialogCustomHandler {

    companion object {
        private const val TAG = "ScopeDialogCustomHandler"

        /**
         * Creates the handler class named by [className] reflectively; returns null when the name is empty
         * or the class cannot be instantiated.
         */
        @JvmStatic
        fun getInstance(className: String?): ScopeDialogCustomHandler? {
            return try {
                if (className.isNullOrEmpty()) {
                    return null
                }
                // Needs a public no-argument constructor; a class that is missing, cannot be
                // constructed or is not a ScopeDialogCustomHandler subclass ends in the catch and
                // yields null.
                return Class.forName(className).newInstance() as ScopeDialogCustomHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "class $className error")
                return null
            }
        }
    }

    /**
     * Set from inside the module; the status is passed through unchanged, and null when allow() is
     * called without arguments.
     */
    internal lateinit var allowInvoker: (status: AppletScopeBean.Status?) -> Unit

    internal lateinit var denyInvoker: () -> Unit

    open fun onCustomView(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): View? {
        // The base handler supplies no custom view, so subclasses override this to provide one.
        return null
    }

    open fun isHideTitleAndDescription(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

    open fun isHideLocationScopeOption(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

    open fun isHideButton(
        context: Context,
        finAppInfo: FinAppInfo,
        scope: AppletScopeBean
    ): Boolean {
        return false
    }

    @JvmOverloads
    fun allow(status: AppletScopeBean.Status? = null) {
        // The isInitialized check turns an early call into a no-op instead of an
        // UninitializedPropertyAccessException.
        if (::allowInvoker.isInitialized) {
            allowInvoker.invoke(status)
        }
    }

    fun deny() {
        if (::denyInvoker.isInitialized) {
            denyInvoker.invoke()
        }
    }

}
