/*
 * Acts as the launch hub for one container. It owns the state manager, a lazily made data store
 * and package loader, an event tracker and a startup timer. recordEvent logs each step and hands
 * the tracker the current app id and time; reportEvent, reportDownloadResult, launchFirstPage and
 * setStatus all go through it. finishLoading passes control to the state manager, and status stays
 * null until setStatus ends the launch.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.event.AppletEventTracker
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.state.AppletStateManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject

/**
 * Loads one applet for its container: it holds the launch's data store and state manager, records
 * the launch's events, and times the startup.
 */
class AppletLoader(private val container: FinAppletContainer) : FinAppletEventCallback {

    /**
     * The start time of each applet's open startup, by app id.
     */
    class StartupTimer {
        /**
         * Keyed by app id, with a null id stored under the empty string; a second start for the
         * same id overwrites the earlier time.
         */
        private val starts = HashMap<String, Long>()

        fun start(appId: String?) {
            starts[appId.orEmpty()] = System.currentTimeMillis()
        }

        /** The start time of the open startup of [appId], or null once it has ended. */
        fun startOf(appId: String?, appType: String?): Long? = starts[appId.orEmpty()]

        fun end(appId: String?) {
            starts.remove(appId.orEmpty())
        }
    }

    private val stateManager = AppletStateManager(container)
    /**
     * Built on first use, so the container's activity and store config only need to be ready by
     * then.
     */
    private val appletDataStore by lazy { AppletDataStore(container.activity.application) { container.getFinStoreConfig() } }
    private val packages by lazy { PackageLoader(container.activity) }
    private val tracker = AppletEventTracker()
    private val startupTimer = StartupTimer()
    private var status: String? = null

    val appId: String?
        get() = container.getFinAppInfo().appId

    val finAppletPerformanceProfiler
        get() = tracker.finAppletPerformanceProfiler

    fun getAppService(): AppService? = container.getAppService()

    fun getDataStore() = appletDataStore

    fun getStateManager() = stateManager

    fun getPackageLoader() = packages

    override fun recordEvent(name: String, isEnd: Boolean, extras: Map<String, Any>?) {
        FLog.d(TAG, "recordEvent $name ${extras.orEmpty()}")
        // Only the name and the current time reach the tracker; extras are only logged, and a null
        // app id is tracked as empty.
        tracker.trackEvent(appId.orEmpty(), name, System.currentTimeMillis())
    }

    /**
     * Records a step of getting package [pack], such as "download_sub_package_done".
     */
    fun reportEvent(name: String, pack: String, isSubPackage: Boolean, extras: Map<String, Any?>) {
        // Null values are dropped, and package and isSubPackage are added last, so they override
        // extras of the same name. For example, {size=10, md5=null} with pack "main" gives
        // {size=10, package=main, isSubPackage=false}.
        val known = extras.filterValues { it != null }.mapValues { it.value!! }
        recordEvent(name, true, known + mapOf("package" to pack, "isSubPackage" to isSubPackage))
    }

    /** Starts timing the launch. */
    fun start() {
        startupTimer.start(appId)
    }

    /**
     * The applet's files are ready: the launch goes on to its service.
     */
    fun finishLoading(isUpdate: Boolean, isPreload: Boolean) {
        stateManager.onAppletLoaded()
    }

    fun reportDownloadResult(downloaded: Boolean) {
        recordEvent("download_result", true, mapOf("downloaded" to downloaded))
    }

    /**
     * The first page is on its way: the dispatcher is starting until it is shown, and the service
     * hears the launch's path, query and referrer, as on a relaunch.
     */
    fun launchFirstPage(launchParams: String?, isReLaunch: Boolean) {
        container.getApiDispatcher().setStarting(true)
        recordEvent(if (isReLaunch) "relaunch_first_page" else "launch_first_page", false)
        // A null launchParams or "{}" sends nothing, and text that is not a JSON object throws
        // JSONException. For example, {"path":"index"} is sent with view id 0.
        if (launchParams != null && JSONObject(launchParams).length() > 0) {
            notifyServiceSubscribeHandler("onServiceReadyDone", launchParams, 0)
        }
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        // If there is no service yet, the notification is dropped.
        getAppService()?.subscribeHandler(event, params, viewId)
    }

    /** Sets how the launch ended: "success" or "failure". */
    fun setStatus(status: String, report: Boolean) {
        this.status = status
        // The event name is "launch_" followed by the status, for example launch_success.
        if (report) recordEvent("launch_$status", true)
    }

    /** How the launch ended, or null while it runs. */
    fun getStatus(): String? = status

    /** Whether the launch has ended, so that its startup can be closed. */
    fun hasEnded(): Boolean = status != null

    fun getStartupTimer() = startupTimer

    private companion object {
        const val TAG = "AppletLoader"
    }
}
