package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.loading.ServiceLoadStage
import com.syvonix.lib.applet.main.offline.OfflineWebManager

/**
 * Moves a launched applet on from its loaded files to its running service.
 */
class AppletStateManager(private val container: FinAppletContainer) {

    private val serviceLoadState = ServiceLoadState()

    var offlineWebManager: OfflineWebManager? = null
        private set

    fun getServiceLoadState() = serviceLoadState

    /**
     * The applet's files are in place: an offline-web applet shows its entry page, any other one
     * loads its service.
     */
    fun onAppletLoaded() {
        val activity = container.activity
        if (container.getFinAppInfo().isOfflineWeb) {
            offlineWebManager = OfflineWebManager(activity, container.apisManager).apply {
                activity.findViewById<android.view.ViewGroup>(com.syvonix.lib.applet.R.id.container).addView(this.container)
                setupViews()
                loadContent()
            }
        } else {
            ServiceLoadStage(activity).onCreate()
        }
    }

    inner class ServiceLoadState {
        fun onServiceLoaded() {
            container.getLoader().recordEvent("load_service_done", isEnd = true)
        }
    }
}
