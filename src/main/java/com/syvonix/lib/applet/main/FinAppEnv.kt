/*
 * Process-wide registry of running applets by app id; the maps keep insertion order, so the most
 * recently registered applet is the default for appContext and appletActivity.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applets running in this process: their contexts and activities, by app id.
 */
object FinAppEnv {

    private val appContexts = LinkedHashMap<String, FinAppContext>()
    private val activities = LinkedHashMap<String, Activity>()

    /**
     * When FinAppClient holds no config, each read returns a fresh default FinAppConfig.
     */
    val finAppConfig: FinAppConfig
        get() = FinAppClient.finAppConfig ?: FinAppConfig()

    /** The context of the applet started last. */
    val appContext: FinAppContext?
        get() = appContexts.values.lastOrNull()

    val appletActivity: Activity?
        get() = activities.values.lastOrNull()

    var userAgent: String? = null

    fun getAppContext(appId: String? = null): FinAppContext? =
        if (appId == null) appContext else appContexts[appId]

    fun getAppletActivity(appId: String?): Activity? = activities[appId]

    fun isAppletProcess(): Boolean = appletActivity?.let { FinAppClient.isFinAppProcess(it) } ?: false

    internal fun register(appId: String, context: FinAppContext, activity: Activity) {
        // Removing first moves a re-registered id to the end: registering A, B, then A again
        // leaves the order B, A, so A is the default.
        appContexts.remove(appId)
        activities.remove(appId)
        appContexts[appId] = context
        activities[appId] = activity
    }

    internal fun unregister(appId: String, activity: Activity) {
        // Only the activity that registered an id removes it, so an older activity's destroy
        // leaves a newer one's entry alone.
        if (activities[appId] === activity) {
            appContexts.remove(appId)
            activities.remove(appId)
        }
    }
}
