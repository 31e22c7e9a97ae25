/*
 * The common engine base. Its handler is bound to the main looper, so post, postDelay and cancel
 * run on the main thread unless a subclass overrides them. Bridge calls become Event objects for
 * the API manager, and publishes reach the event listener on the main thread. Game notices become
 * service events; the web-side calls do nothing.
 */
package com.syvonix.lib.applet.service

import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event

/**
 * What the service engines share: tasks on the main thread, and the bridge's calls routed to the
 * API manager and the service's event listener.
 */
abstract class BaseJSEngine(protected val appService: AppService) : IJSEngine {

    val activity: FinAppHomeActivity = appService.activity
    /**
     * Subclasses that redirect post still use this handler to answer on the main thread.
     */
    protected val handler = Handler(Looper.getMainLooper())

    override fun post(r: Runnable) {
        handler.post(r)
    }

    override fun postDelay(delay: Long, r: Runnable) {
        handler.postDelayed(r, delay)
    }

    override fun cancel(r: Runnable) {
        // Removes r only if it was posted through this same handler.
        handler.removeCallbacks(r)
    }

    override fun onGameConfigUpdate(data: String?) {
        appService.subscribeHandler(AppService.CUSTOM_EVENT_GAME_CONFIG_UPDATE, data)
    }

    override fun onGameServiceReady() {
        appService.subscribeHandler(AppService.CUSTOM_EVENT_GAME_SERVICE_READY, "{}")
    }

    override fun isEnableAppletDebug(): Boolean = activity.finAppletContainer.getFinAppConfig().isDebugMode

    /**
     * Synchronous path: the API manager's answer goes straight back to the JS caller.
     */
    override fun invoke(event: String?, params: String?): String? =
        appService.mApisManager.invokeSync(Event(event, params))

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        // Asynchronous path: this engine is handed to the API manager together with the callback
        // id.
        appService.mApisManager.invoke(Event(event, params, callbackId), this)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        handler.post { appService.mEventListener.onPublish(event, params, viewIds) }
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {}

    override fun webPublish(event: String?, params: String?, viewIds: String?) {}

    override fun webCallback(callbackId: String?, params: String?) {}
}
