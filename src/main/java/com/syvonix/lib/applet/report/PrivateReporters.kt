/*
 * Creates a PrivateReporter over a new FinAppStore for each apiServer and registers it once; the
 * map lives for the whole process and no entry is ever removed.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.store.FinAppStore

/**
 * One [PrivateReporter] per applet server, registered on the event recorder when the first applet
 * of that server starts.
 */
object PrivateReporters {

    private val reporters = HashMap<String, PrivateReporter>()

    @JvmStatic
    @Synchronized
    fun register(application: Application, finAppConfig: FinAppConfig, storeConfig: FinStoreConfig) {
        // Keyed by apiServer alone, so a later call with another FinAppConfig for the same server
        // changes nothing.
        if (reporters.containsKey(storeConfig.apiServer)) return
        reporters[storeConfig.apiServer] = PrivateReporter(application, finAppConfig, FinAppStore(storeConfig)).also { it.registerReporter() }
    }
}
