/*
 * Base for applet states tied to a FinAppHomeActivity, giving subclasses its container, loader and
 * the services behind them. Every getter reads through activity.finAppletContainer or its loader
 * on each call, so no collaborator is cached except gson and root. onCreate and onDestroy only log
 * and are open for subclasses. launchApplet sets the new app info, starts a background fetch and
 * refreshes the UI before running the caller's action.
 */
package com.syvonix.lib.applet.main.state

import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.network.BackgroundFetchHandler
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletApiDispatcher
import com.syvonix.lib.applet.main.AppletEventQueue
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.load.AppletLoader
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.service.AppService
import com.google.gson.GsonBuilder

abstract class AbsFinAppletState(val activity: FinAppHomeActivity) : FinAppletState {

    companion object {

        private const val TAG = "AbsFinAppletState"
    }

    internal val gson by lazy { GsonBuilder().create() }

    // The parts of the state that subclasses read as properties.
    @get:JvmName("container") val container get() = getContainer()
    /**
     * As with container, JvmName keeps each property's JVM getter from clashing with the
     * same-named get method below; loader would otherwise compile to a second getLoader().
     */
    @get:JvmName("loader") val loader get() = getLoader()
    @get:JvmName("eventQueue") val eventQueue get() = getEventQueue()
    @get:JvmName("appConfig") val appConfig get() = getAppConfig()
    /**
     * Throws NullPointerException when the loader has no AppService yet.
     */
    @get:JvmName("appService") val appService: AppService get() = getAppService()!!
    @get:JvmName("loadingPage") val loadingPage get() = getLoadingPage()
    @get:JvmName("navigator") val navigator get() = getNavigator()
    @get:JvmName("capsuleView") val capsuleView get() = getCapsuleView()
    @get:JvmName("finAppConfig") val finAppConfig get() = getFinAppConfig()
    /**
     * Same rule: reading before the container holds FinAppInfo throws.
     */
    @get:JvmName("finAppInfo") val finAppInfo: FinAppInfo get() = getFinAppInfo()!!
    @get:JvmName("storeConfig") val storeConfig get() = getStoreConfig()
    @get:JvmName("dataStore") val dataStore get() = getDataStore()
    /**
     * Unlike the others, has no matching get method here and goes straight to the container's
     * reporter.
     */
    @get:JvmName("eventManager") val eventManager get() = getContainer().getReporter()
    /**
     * Lazy, so first use must come after the activity's layout contains a RelativeLayout with id
     * root; otherwise the cast throws.
     */
    internal val root by lazy { activity.findViewById<View>(R.id.root) as RelativeLayout }

    init {
        Log.d(TAG, "${getName()} init")
    }

    fun getAppConfig(): AppConfig {
        return getContainer().getAppConfig()
    }

    fun getEventQueue(): AppletEventQueue {
        return getContainer().getEventQueue()
    }

    fun getAppService(): AppService? {
        return getLoader().getAppService()
    }

    fun getCapsuleView(): CapsuleView {
        return getContainer().getCapsuleView()
    }

    fun getFinAppConfig(): FinAppConfig {
        return getContainer().getFinAppConfig()
    }

    fun getDataStore(): AppletDataStore {
        return getLoader().getDataStore()
    }

    fun getFinAppInfo(): FinAppInfo? {
        return getContainer().getFinAppInfo()
    }

    fun cacheApplet(applet: FinApplet?) {
        getDataStore().saveApplet(applet)
    }

    fun getContainer(): FinAppletContainer {
        return activity.finAppletContainer
    }

    fun getLoader(): AppletLoader {
        return getContainer().getLoader()
    }

    fun getStateManager(): AppletStateManager {
        return getLoader().getStateManager()
    }

    fun getStoreConfig(): FinStoreConfig {
        return getContainer().getFinStoreConfig()
    }

    fun getLoadingPage(): IFinAppletLoadingPage {
        return getContainer().getLoadingPage()
    }

    fun getNavigator(): AppletApiDispatcher {
        return getContainer().getApiDispatcher()
    }

    /**
     * Marked final so every subclass reports the name from FinAppletState's default getName.
     */
    final override fun getName(): String {
        return super.getName()
    }

    open fun onCreate() {
        FLog.d(TAG, "${getName()} onCreate")
    }

    open fun onDestroy() {
        FLog.d(TAG, "${getName()} onDestroy")
    }

    /**
     * runOnUiThread runs at once on the main thread but only posts from other threads, so action
     * may run before updateUi and refreshUi.
     */
    fun launchApplet(finAppInfo: FinAppInfo, action: () -> Unit) {
        getContainer().updateFinAppInfo(finAppInfo)
        BackgroundFetchHandler(activity.application, getContainer().getAppContext()).fetch()
        activity.runOnUiThread {
            getContainer().updateUi()
            getContainer().refreshUi()
        }
        action.invoke()
    }

}
