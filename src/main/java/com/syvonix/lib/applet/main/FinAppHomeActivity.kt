/*
 * Hosts one applet: onCreate parses the FinAppInfo JSON extra, builds the FinAppletContainer,
 * registers it in FinAppEnv, tells lifecycle observers and starts the launch. Later callbacks go
 * to the LifecycleRegistry, the container's ApisManager or the applet's service, and a new intent
 * with app info relaunches the running applet. It also counts the plug-in keys using location or
 * the recorder, and runs host-side API calls on one lazily created IpcChannel.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.webkit.ValueCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.IpcChannel
import com.syvonix.lib.applet.lifecycle.LifecycleRegistry
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.permission.PermissionRequest
import com.syvonix.lib.applet.page.AppletPage
import com.syvonix.lib.applet.page.PageChangeListener
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * The activity that shows one applet; its [FinAppletContainer] runs the launch states.
 */
open class FinAppHomeActivity : BaseActivity(), FinAppContextProvider, ApiListener {

    companion object {
        /** The started applet's [FinAppInfo], as JSON. */
        const val EXTRA_APP_INFO = "finAppInfo"
    }

    lateinit var finAppletContainer: FinAppletContainer

    val lifecycleRegistry = LifecycleRegistry()

    private val ipcChannel by lazy { IpcChannel() }

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.getFinAppInfo()

    val mAppConfig: AppConfig
        get() = finAppletContainer.getAppConfig()

    val appId: String
        get() = mFinAppInfo.appId

    override fun getAppContext(): FinAppContext = finAppletContainer.appContext

    override fun getAppConfig(): AppConfig = mAppConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Parsed before super.onCreate because the dark-mode setup, which runs first, needs the
        // applet's id.
        val info = gSon.fromJson(intent.getStringExtra(EXTRA_APP_INFO), FinAppInfo::class.java)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig, info.appId)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_home)
        // The container must exist before registration and start, since appContext and
        // pageContainer are read from it.
        finAppletContainer = FinAppletContainer(this, info)
        finAppletContainer.pageContainer.addOnLayoutChangeListener(PageChangeListener(this))
        FinAppEnv.register(info.appId.orEmpty(), appContext, this)
        // Observers hear onCreate before the launch starts.
        lifecycleRegistry.onCreate(savedInstanceState)
        finAppletContainer.start()
        // The host's configured orientation wins over the device's default layout.
        OrientationUtil.configOrientation(this)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.onResume()
        finAppletContainer.apisManager.onResume()
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.onPause()
        finAppletContainer.apisManager.onPause()
    }

    override fun onDestroy() {
        lifecycleRegistry.onDestroy()
        // Observers hear onDestroy first; the isInitialized check lets teardown run even when
        // onCreate never assigned the container.
        if (::finAppletContainer.isInitialized) {
            finAppletContainer.apisManager.onDestroy()
            finAppletContainer.onDestroy()
            // Passing this activity keeps an entry that a newer activity registered for the same
            // id.
            FinAppEnv.unregister(appId, this)
        }
        super.onDestroy()
    }

    /** A change of the system's theme is told to the applet's service. */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // getAppService creates the service if none exists yet; offline-web applets get null and
        // are skipped.
        finAppletContainer.getAppService()?.let { ThemeModeUtil.checkSystemThemeModeChange(this, it, mAppConfig) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        finAppletContainer.apisManager.onNewIntent(intent)
        // Only an intent carrying app info relaunches, and relaunch itself ignores another app id
        // or a service not yet ready.
        gSon.fromJson(intent.getStringExtra(EXTRA_APP_INFO), FinAppInfo::class.java)?.let { finAppletContainer.relaunch(it) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletContainer.apisManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** The keys of the plug-ins now using location or the recorder. */
    private val usingLocation = HashSet<Int>()
    private val usingRecord = HashSet<Int>()

    /**
     * Returns true only when the key was not yet recorded; a key counts once however often it is
     * added.
     */
    fun notifyUsingLocation(key: Int) = usingLocation.add(key)

    fun notifyUsingRecord(key: Int) = usingRecord.add(key)

    /**
     * record picks the recorder set, defaulting to location, and the result tells whether the key
     * was there.
     */
    fun cancelUsing(key: Int, record: Boolean = false) = (if (record) usingRecord else usingLocation).remove(key)

    /**
     * Sends [event] with [params] to the applet's service layer.
     */
    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // An offline-web applet has no service, so the event is dropped and callback never runs.
        finAppletContainer.getAppService()?.subscribeHandler(event, params, viewId, callback)
    }

    fun getCurrentPage(): AppletPage? = finAppletContainer.getCurrentPage()

    /** Brings this applet's task back in front of the host's. */
    fun moveTaskToFront() {
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).moveTaskToFront(taskId, 0)
    }

    /**
     * Runs [api] on the host side of this applet.
     */
    override fun invokeAidlServerApi(apiName: String, api: (IpcChannel) -> Any?) {
        // api runs at once on the calling thread with the shared channel, made on first use.
        api(ipcChannel)
    }
}
