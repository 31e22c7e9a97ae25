/*
 * Handles the startRemoteDebugMiniProgram call by passing its qrCode to
 * AppletNavigateModuleHandler.startRemoteDebug. When the host activity is resumed, the handler
 * runs at once. Otherwise the code and callback are parked and replayed from onResume after a 500
 * ms delay on AppHandler's handler. Only one request is parked, so a later call made before resume
 * replaces the earlier one.
 */
package com.syvonix.lib.applet.api.debug

import androidx.lifecycle.Lifecycle
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.openapi.AppletNavigateModuleHandler
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.AppHandler
import org.json.JSONObject

class RemoteDebugApi(
    private val activity: FinAppHomeActivity,
    apiListener: ApiListener
) : BaseApi(activity) {

    companion object {
        private const val REMOTE_DEBUG_MINI_PROGRAM = "startRemoteDebugMiniProgram"

    }

    override fun apis(): Array<String> {
        return arrayOf(REMOTE_DEBUG_MINI_PROGRAM)
    }

    /**
     * Built on first use, so activity and apiListener are only wrapped once a debug request
     * actually runs.
     */
    private val navigateHandler by lazy {
        AppletNavigateModuleHandler(activity, apiListener)
    }

    // QR code received while the activity was not resumed, and its caller; handled in onResume
    private var pendingQrCode: String? = null
    private var pendingCallback: ICallback? = null

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Other event names are ignored, and their callback is never invoked.
        when (event) {
            REMOTE_DEBUG_MINI_PROGRAM -> openRemoteDebug(event, param, callback)
            else -> Unit
        }
    }

    private fun openRemoteDebug(event: String, param: JSONObject, callback: ICallback) {
        val qrCode = param.optString("qrCode")
        // optString gives an empty string when qrCode is missing, so both absent and empty codes
        // fail here.
        if (qrCode.isEmpty()) {
            callback.onFail(apiFail(event))
            return
        }
        if (activity.lifecycleRegistry.getState().isAtLeast(Lifecycle.State.RESUMED)) {
            navigateHandler.startRemoteDebug(qrCode, callback)
        } else {
            pendingQrCode = qrCode
            pendingCallback = callback
        }
    }

    override fun onResume() {
        // Inside apply, this is the parked code. Clearing it before posting means a second
        // onResume before the task runs does not post it again.
        pendingQrCode?.apply {
            pendingQrCode = null
            AppHandler.getHandler().postDelayed(RemoteDebugTask(this, pendingCallback, this@RemoteDebugApi), 500)
        }
    }

    override fun onDestroy() {
        pendingQrCode = null
    }

    private class RemoteDebugTask(private val qrCode: String, private val callback: ICallback?, private val api: RemoteDebugApi) : Runnable {
        override fun run() {
            api.navigateHandler.startRemoteDebug(qrCode, callback)
        }
    }
}
