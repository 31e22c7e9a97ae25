/*
 * Made once per loader. When the files are ready it branches on the applet's kind, and it keeps
 * the offline-web manager it created. That manager's view is added to the page container before
 * setupViews and loadContent run. The inner ServiceLoadState goes through the container's loader
 * to record that the service has loaded.
 */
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
            val manager = OfflineWebManager(activity, container.apisManager)
            offlineWebManager = manager
            container.getPageContainer().addView(manager.container)
            manager.setupViews()
            manager.loadContent()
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
