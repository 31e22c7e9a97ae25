/*
 * Launches an applet by packing its id, store config and start parameters into a FinAppInfo. The
 * FinAppInfo is serialized to JSON and passed as an intent extra when FinAppHomeActivity is
 * started.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Starts applets by id and tells which one runs now.
 */
class AppletApiManager internal constructor() {

    /**
     * Exposed as a plain Java field; nothing in this class assigns it, so it stays null until
     * other code does.
     */
    @JvmField
    var currentAppletId: String? = null

    /**
     * Opens [FinAppHomeActivity] for the applet [appId] of the store [storeConfig].
     */
    fun startApplet(context: Context, storeConfig: FinStoreConfig, appId: String, startParams: FinAppInfo.StartParams? = null) {
        val info = FinAppInfo().apply {
            this.appId = appId
            this.finStoreConfig = storeConfig
            this.startParams = startParams
        }
        // FLAG_ACTIVITY_NEW_TASK lets the launch run from a non-activity context such as the
        // application context. The info travels as a JSON string, not as an object.
        context.startActivity(
            Intent(context, FinAppHomeActivity::class.java)
                .putExtra(FinAppHomeActivity.EXTRA_APP_INFO, gSon.toJson(info))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
