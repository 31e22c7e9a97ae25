/*
 * Opens a new applet screen for a scanned remote-debug code. It builds an app info from the code,
 * copies the store config of the calling applet, and passes the info to FinAppHomeActivity as
 * JSON.
 */
package com.syvonix.lib.applet.api.openapi

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * Opens other applets from the running one: the applet of a QR code in remote-debug mode, from the
 * same store.
 */
class AppletNavigateModuleHandler(private val activity: Activity, private val apiListener: ApiListener) {

    fun startRemoteDebug(qrCode: String, callback: ICallback?) {
        val info = FinAppInfo().apply {
            codeId = qrCode
            appType = FinAppletType.REMOTE_DEBUG.value
            // The config is taken from the current applet's info, so the debug applet is looked up
            // on the same store.
            finStoreConfig = apiListener.appContext.finAppInfo.finStoreConfig
        }
        // The info goes to the new activity as a Gson JSON string in the intent extra.
        activity.startActivity(Intent(activity, FinAppHomeActivity::class.java).putExtra(FinAppHomeActivity.EXTRA_APP_INFO, gSon.toJson(info)))
        // Success is reported as soon as the activity is requested, not when it opens; a null
        // callback is skipped.
        callback?.onSuccess(null)
    }
}
