/*
 * Decides whether the TBS web engine can be used by running three checks in order: a config
 * opt-out, whether the SDK's WebView class loads, and whether QbSdk reports a positive installed
 * version. The first failing check returns false.
 */
package com.syvonix.lib.applet.tbs

import android.content.Context

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

internal class TbsChecker {

    fun hasTbsClass(): Boolean {
        return try {
            // Only loading is probed; any thrown Exception means the SDK class is absent.
            Class.forName("com.tencent.smtt.sdk.WebView")
            true
        } catch (e: Exception) {
            false
        }
    }

    fun canUseTbs(context: Context, finAppConfig: FinAppConfig?): Boolean {
        val disableTbs = finAppConfig?.isDisableTbs
        FLog.d("TbsChecker", "disableTbs = $disableTbs")
        // A null config or null flag counts as not disabled; only an explicit true opts out.
        if (disableTbs == true) {
            return false
        }

        val hasTbs = hasTbsClass()
        FLog.d("TbsChecker", "hasTbs = $hasTbs")
        if (!hasTbs) {
            return false
        }

        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("TbsChecker", "tbsVersion: $tbsVersion")
        // A reported version of zero or below means no usable engine core.
        if (tbsVersion <= 0) {
            return false
        }

        FLog.d("TbsChecker", "canUseTbsWithX5:true")
        return true
    }
}
