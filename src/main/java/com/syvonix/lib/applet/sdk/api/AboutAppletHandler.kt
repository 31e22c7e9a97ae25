/*
 * Provides an overridable hook for opening a custom about page, and a factory that loads a
 * subclass by its class name through reflection.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {
    /**
     * The base implementation opens nothing and returns false.
     */
    open fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean = false

    companion object {
        fun getInstance(className: String?): AboutAppletHandler? {
            if (className == null) return null
            return try {
                // newInstance needs a no-argument constructor; any load, instantiation or cast
                // failure is printed and yields null.
                Class.forName(className).newInstance() as AboutAppletHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
