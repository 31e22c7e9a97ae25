/*
 * Hosts a mini-app's JavaScript service inside a LinearLayout and forwards almost every call to
 * one IJSEngine chosen during construction. The init block picks a J2V8 debugger engine, a J2V8
 * async engine or a web view engine from the container's settings and the app type, then calls
 * init on that engine with an isGame flag. Callers then load the service, push events through
 * subscribeHandler and queue tasks on the engine. Detaching the view from its window destroys the
 * engine.
 */
package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.widget.LinearLayout
import androidx.annotation.Keep
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.debugger.remote.RemoteDebugManager
import com.syvonix.lib.applet.rpc.message.V8DebuggerHolder
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

@SuppressLint("ViewConstructor")
@Keep
class AppService(
    val activity: FinAppHomeActivity,
    val mEventListener: OnEventListener,
    val mApisManager: ApisManager
) : LinearLayout(activity), IAppService {

    companion object {
        private const val TAG = "AppService"

        const val CUSTOM_EVENT_ON_LAUNCH_CALLED = "custom_event_onLaunchCalled"
        const val CUSTOM_EVENT_APP_DATA_CHANGE = "custom_event_appDataChange"
        const val CUSTOM_EVENT_SERVICE_START = "custom_event_serviceStart"
        const val CUSTOM_EVENT_SERVICE_READY = "custom_event_serviceReady"

        const val CUSTOM_EVENT_CANVAS = "custom_event_canvas"
        const val CUSTOM_EVENT_INIT_LOGS = "custom_event_initLogs"
        const val CUSTOM_EVENT_H5_LOG_MSG = "custom_event_H5_LOG_MSG"

        const val CUSTOM_EVENT_GAME_CONFIG_UPDATE = "custom_event_gameConfigUpdate"
        const val CUSTOM_EVENT_GAME_SERVICE_READY = "custom_event_gameServiceReady"
    }

    var isServiceReady = false

    /**
     * Read through the container on every access rather than cached, so it reflects whichever data
     * source the container holds at that moment.
     */
    private val appDataSource: AppDataSource
        get() = activity.finAppletContainer.getAppDataSource()
    @get:Keep
    var jsEngine: IJSEngine
        private set
    @Keep
    val isV8Engine: Boolean

    init {
        // With J2V8 enabled, an app of type "remoteDebug" gets J2V8DebuggerEngine only when
        // hasJ2V8Debugger passes, and any other app gets J2V8AsyncEngine; with J2V8 disabled, a
        // WebViewEngine is built, and for "remoteDebug" it also gets the remote debug bridge with
        // the app's channel id and URL.
        jsEngine = if (activity.finAppletContainer.useJ2V8Engine()) {
            (if (appDataSource.finAppInfo.appType == "remoteDebug" &&
                hasJ2V8Debugger()) {
                FLog.d(TAG, "jsEngine generate V8 DEBUG")
                J2V8DebuggerEngine(this)
            } else {
                FLog.d(TAG, "jsEngine generate J2V8AsyncEngine")
                J2V8AsyncEngine(this)
            })
        } else {
            WebViewEngine(this).apply {
                val finAppInfo = this@AppService.appDataSource.finAppInfo
                if (finAppInfo.appType == "remoteDebug") {
                    val debugInfo = finAppInfo.debugInfo
                    // Uses the engine's activity, not the service's
                    RemoteDebugManager.instance.configWebServiceBridge(activity, debugInfo.channelId, debugInfo.url)
                }
            }
        }
        isV8Engine = (jsEngine is J2V8Engine)

        val args = Bundle()
        args.putBoolean("isGame", activity.finAppletContainer.isGame())
        // Runs last, after the engine exists and isV8Engine is set; the Bundle carries only the
        // isGame flag.
        jsEngine.init(args)
    }

    /**
     * V8Debugger 需要 Android 6.0 以上才可以使用
     */
    private fun hasJ2V8Debugger(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false
        }
        // Touching the class and reading flags forces it to load and initialise. If the debugger
        // library is absent, this throws an Error such as NoClassDefFoundError rather than an
        // Exception, which is why Throwable is caught.
        return try {
            V8DebuggerHolder::class.java
            V8DebuggerHolder.flags
            true
        } catch (error: Throwable) {
            false
        }
    }

    fun loadService() {
        // A game's service runs in its frame, which reports the load itself.
        if (activity.finAppletContainer.isGame()) return loadGameService()
        jsEngine.loadService()
        // For non-games, the load is reported only after the engine's loadService call returns.
        activity.finAppletContainer.getLoadStateManager().getServiceLoadState().onServiceLoaded()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Child views are removed before the engine is destroyed, and nothing here recreates the
        // engine.
        removeAllViews()
        jsEngine.onDestroy()
    }

    fun preLoadService() {
        // Only a web view engine gets a preload; for J2V8 engines this is a no-op.
        if (jsEngine is WebViewEngine) {
            FLog.d(TAG, "preLoadService")
            jsEngine.preLoadService()
        }
    }

    override fun subscribeHandler(event: String?, msg: String?) {
        subscribeHandler(event, msg, 0)
    }

    override fun subscribeHandler(event: String?, params: String?, viewId: Int?) {
        FLog.d(TAG, String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId))
        // Only event is quoted, so params must already be a JavaScript literal such as JSON. For
        // example, event "onShow", params {"a":1} and viewId 0 give
        // javascript:ServiceJSBridge.subscribeHandler('onShow',{"a":1},0), and a null viewId
        // prints as null.
        val js = String.format(
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)",
            event,
            params,
            viewId
        )
        loadJavaScript(js)
    }

    override fun subscribeHandler(
        event: String?,
        params: String?,
        viewId: Int?,
        callback: ValueCallback<String>?
    ) {
        FLog.d(TAG, String.format("service subscribeHandler('%s',%s,%s)", event, params, viewId))
        val js = String.format(
            "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)",
            event,
            params,
            viewId
        )
        // Unlike the overload above, which uses loadJavaScript, this goes through
        // evaluateJavascript so the callback can receive a result.
        evaluateJavascript(js, callback)
    }

    private fun hasJ2V8(): Boolean {
        val v8Class: Class<*>? = try {
            Class.forName("com.eclipsesource.v8.V8")
        } catch (e: Throwable) {
            null
        }
        return v8Class != null
    }

    /**
     * Takes the Runnable itself, so callers keep the instance they passed to executeTaskInService
     * or executeTaskInServiceDelay.
     */
    fun cancelTask(r: Runnable) {
        jsEngine.cancel(r)
    }

    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        // The engine call is wrapped in the context's runOnUiThread helper, whichever thread calls
        // this.
        context.runOnUiThread {
            jsEngine.evaluateJavascript(js, callback)
        }
    }

    fun executeTaskInService(r: Runnable) {
        jsEngine.post(r)
    }

    fun executeTaskInServiceDelay(delay: Long, r: Runnable) {
        jsEngine.postDelay(delay, r)
    }

    fun invoke(event: String?, param: String?, callbackId: String?) {
        jsEngine.invoke(event, param, callbackId)
    }

    fun isEnableAppletDebug(): Boolean {
        return jsEngine.isEnableAppletDebug()
    }

    /** The service's web view engine, whose web view also shows a mini-game's frame. */
    fun getServiceCore(): WebViewEngine = jsEngine as WebViewEngine

    fun loadGameService() {
        jsEngine.loadGameService()
    }

    fun loadJavaScript(js: String) {
        jsEngine.loadJavaScript(js)
    }

    fun loadJsFile(fp: String): String? {
        return jsEngine.loadJsFile(fp)
    }

    fun loadPackageJs(
        packageJss: List<Package>,
        valueCallback: ValueCallback<String>
    ) {
        jsEngine.loadPackageJs(packageJss, valueCallback)
    }

    fun setWebViewBackgroundColor(color: Int) {
        jsEngine.setWebViewBackgroundColor(color)
    }

}
