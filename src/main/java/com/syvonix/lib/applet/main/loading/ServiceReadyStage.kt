/*
 * Runs once the service is ready. It records the event and initializes the app config only when
 * that has not happened yet. It then notifies the listener and makes the service WebView's
 * background transparent.
 */
package com.syvonix.lib.applet.main.loading

import androidx.core.content.ContextCompat
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class ServiceReadyStage(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appJson: String?
) : BaseLoadStage(activity) {

    override fun onCreate() {
        super.onCreate()
        notifyServiceReady()
    }

    private fun notifyServiceReady() {
        loader.recordEvent("on_service_ready", isEnd = false)
        // The guard avoids running initConfig a second time when an earlier stage has already
        // initialized the config.
        if (!container.getAppConfig().isInitialized()) {
            appConfig.initConfig(activity, appJson)
        }
        eventListener.onServiceReady()
        appService.setWebViewBackgroundColor(ContextCompat.getColor(activity, android.R.color.transparent))
    }
}
