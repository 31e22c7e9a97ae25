/*
 * Returns the id stored in private preferences and stores a random UUID there on the first call,
 * so later calls get the same id.
 */
package com.syvonix.lib.applet.modules.common

import android.content.Context
import java.util.UUID

/**
 * This install's device id for the applet server: made once and kept in the library's preferences.
 */
class DeviceIdProvider(private val context: Context) {

    fun getDeviceId(): String {
        val prefs = context.getSharedPreferences("fin_applet_device", Context.MODE_PRIVATE)
        // The new id is returned at once, while apply may still be writing it to disk.
        return prefs.getString(KEY, null) ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY, it).apply() }
    }

    private companion object {
        const val KEY = "deviceId"
    }
}
