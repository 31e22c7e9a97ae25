package com.syvonix.lib.applet.validation.applet

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * Checks what an applet may do by the kind of version it runs.
 */
object AppletValidator {

    /** Whether the applet runs a version other than a release: development, trial, review... */
    @JvmStatic
    fun checkAppletVersion(context: Context, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo): Boolean =
        FinAppletType.values().any { it != FinAppletType.RELEASE && it.value == finAppInfo.appType }
}
