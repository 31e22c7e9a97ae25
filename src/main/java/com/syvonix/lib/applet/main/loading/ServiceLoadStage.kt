/*
 * Starts the applet's service layer unless it is already ready. When the service options ask for
 * preload, it preloads without any file check. Otherwise it looks for service.html in the applet's
 * source directory, restoring it from assets for local applets. If the file is still missing, it
 * reports error 13000 with a localized message; if present, it records load_service_start and
 * loads it.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AssetUtil
import java.io.File

internal class ServiceLoadStage(activity: FinAppHomeActivity) : BaseLoadStage(activity) {

    override fun onCreate() {
        super.onCreate()
        loadService()
    }

    private fun loadService() {
        when {
            appService.isServiceReady -> {
                FLog.d(TAG, "loadService() isServiceReady")
            }
            eventQueue.getServiceOptions().isPreload() -> {
                loader.recordEvent("load_service_start", isEnd = false)
                appService.preLoadService()
            }
            else -> {
                val serviceFile = File(
                    appConfig.getMiniAppSourcePath(activity),
                    "service.html"
                )
                // Restore a missing service.html for this applet
                if (!serviceFile.exists() && AppletCacheManager.isLocalApplet(activity.appId)) {
                    // The same File is checked again below, so if the extraction does not produce
                    // service.html, the error path runs.
                    AssetUtil.extractAssetFile(
                        activity,
                        "service.html",
                        activity.mAppConfig
                    )
                }
                if (!serviceFile.exists()) {
                    FLog.d(TAG, "loadService() service.html not found")
                    eventManager.reportError(
                        Error(
                            13000,
                            "",
                            activity.getLocalResString(
                                R.string.fin_applet_service_file_not_found
                            ).toErrorMessage()
                        ),
                        false
                    )
                } else {
                    loader.recordEvent("load_service_start", isEnd = false)
                    appService.loadService()
                }
            }
        }
    }

    private companion object {
        private const val TAG = "ServiceLoadState"
    }
}
