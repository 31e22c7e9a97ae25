/*
 * Applies the applet's app.json settings to the host activity during loading. initAppConfig parses
 * the config, then either blocks or allows screenshots, sets the capsule's more and close buttons,
 * adds or removes a watermark, checks the theme mode and signals service start to the listener.
 * onCreate then loads a host-configured IAppJsonHandler by reflection and passes it the raw
 * app.json. Reflection and cast failures are caught and printed, so loading goes on without the
 * handler or the watermark.
 */
package com.syvonix.lib.applet.main.loading

import android.view.WindowManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil

internal class AppConfigStage(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appJson: String?
) : BaseLoadStage(activity) {

    override fun onCreate() {
        super.onCreate()
        initAppConfig()

        try {
            // If no handler class is configured, the early return skips the rest of the handler
            // setup.
            val appJsonHandlerClass = activity.appContext.finAppConfig.appJsonHandlerClass ?: return
            val clazz = Class.forName(appJsonHandlerClass)
            // newInstance needs a public no-argument constructor; a class that is not an
            // IAppJsonHandler throws ClassCastException, which the catch below absorbs.
            val handler = clazz.newInstance() as IAppJsonHandler

            if (!appJson.isNullOrEmpty()) {
                handler.onAppJsonInit(activity.mFinAppInfo, appJson)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of the window; it is cleared only when
     * enableScreenShot is true.
     */
    private fun applyScreenShotFlag() {
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun setupWatermark() {
        try {
            if (appConfig.enableWatermark) {
                // A null factory class name returns from the whole method, so no watermark view is
                // created or added.
                val clazz = Class.forName(finAppConfig.watermarkFactoryClass ?: return)
                val lp = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT
                )
                val factory = clazz.newInstance() as IFinWatermarkFactory
                container.setWatermarkView(factory.createWatermarkView(
                    activity,
                    lp,
                    eventQueue.finAppInfo,
                    appConfig.watermarkExtra
                ))

                container.getWatermarkView()?.also {
                    // Layout params set by the factory take precedence; otherwise the full-screen
                    // lp built above is used.
                    if (it.layoutParams == null) {
                        root.addView(it, lp)
                    } else {
                        root.addView(it)
                    }
                }
            } else {
                container.getWatermarkView()?.also {
                    root.removeView(it)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Order matters: initConfig must run before the appConfig flags below are read, and
     * onServiceStart comes last so the listener sees the applied config.
     */
    private fun initAppConfig() {
        loader.recordEvent("on_service_start", isEnd = false)
        appConfig.initConfig(activity, appJson)
        applyScreenShotFlag()
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton, !appConfig.isHideNavigationBarCloseButton)
        setupWatermark()
        ThemeModeUtil.checkSystemThemeModeChange(activity, appService, appConfig)
        eventListener.onServiceStart()
    }
}
