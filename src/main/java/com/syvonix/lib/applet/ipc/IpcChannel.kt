package com.syvonix.lib.applet.ipc

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The host side of a running applet, which the applet calls by API name.
 */
open class IpcChannel {

    /** The applet [appId] is now the one in front. */
    fun onActive(appId: String?) {
        FinAppClient.appletApiManager.currentAppletId = appId
    }

    /** The applet [appId] failed to start. */
    fun onAppFailure(appId: String?, code: Int, message: String?) {
        FLog.e("IpcChannel", "onAppFailure $appId: $message($code)")
        if (FinAppClient.appletApiManager.currentAppletId == appId) {
            FinAppClient.appletApiManager.currentAppletId = null
        }
    }
}
