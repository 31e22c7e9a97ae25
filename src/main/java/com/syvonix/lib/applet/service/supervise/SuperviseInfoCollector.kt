/*
 * Reads the device brand, model and Android release from Build and the package name from the given
 * context, and packs them into one SuperviseInfo.
 */
package com.syvonix.lib.applet.service.supervise

import android.content.Context
import android.os.Build

/**
 * Gathers the facts of the device and the host app that a supervising authority asks an applet for.
 */
class SuperviseInfoCollector(private val context: Context) {

    /** The collected facts, serialized with Gson. */
    class SuperviseInfo(
        val deviceBrand: String?,
        val deviceModel: String?,
        val systemVersion: String?,
        val packageName: String?
    )

    /**
     * Reads fresh values on every call; nothing is cached.
     */
    fun collect(): SuperviseInfo = SuperviseInfo(
        Build.BRAND,
        Build.MODEL,
        Build.VERSION.RELEASE,
        context.packageName
    )
}
