/*
 * Applies the configured screen orientation to an activity. The value comes from FinAppEnv inside
 * the applet process and from FinAppClient elsewhere.
 */
package com.syvonix.lib.applet.utils

import android.annotation.SuppressLint
import android.app.Activity

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv

object OrientationUtil {

    @SuppressLint("WrongConstant")
    fun configOrientation(activity: Activity) {
        // -3 means no orientation has been configured
        var orientation = -3
        if (FinAppEnv.isAppletProcess()) {
            orientation = FinAppEnv.finAppConfig.uiConfig.commonUISupportOrientation
        } else {
            FinAppClient.getFinAppConfig()?.uiConfig?.let {
                orientation = it.commonUISupportOrientation
            }
        }

        // The value stays -3 when the client config or its uiConfig is null, so the activity keeps
        // its current orientation.
        if (orientation != -3) {
            activity.requestedOrientation = orientation
        }
    }


}
