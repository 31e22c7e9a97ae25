package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

open class AboutAppletHandler {
    open fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean = false

    companion object {
        fun getInstance(clazz: String?): AboutAppletHandler? {
            if (clazz == null) return null
            return try {
                // Needs a public no-arg constructor; failures to load, instantiate or cast are
                // printed and return null.
                Class.forName(clazz).newInstance() as AboutAppletHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
