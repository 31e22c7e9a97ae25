/*
 * Turns launch outcomes into presenters on the container's activity and closes the startup
 * measurement kept by the container's AppletLoader. Each report builds a new presenter; only the
 * page-error presenter is given an explicit onCreate call.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.launch.AppletLaunchPresenter
import com.syvonix.lib.applet.main.launch.ErrorDialogPresenter
import com.syvonix.lib.applet.main.launch.NotFoundPresenter
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView

/**
 * Ends a launch: success goes to the launch presenter, failures to the error and not-found
 * presenters.
 */
class AppletReporter(private val container: FinAppletContainer) {

    fun reportStart(startType: String, pagePath: String) {
        AppletLaunchPresenter(container.activity, startType, pagePath)
    }

    fun reportError(error: Error, customMessage: Boolean) {
        ErrorDialogPresenter(container.activity, error, customMessage)
    }

    fun reportPageError(pageCore: PageView, error: Error) {
        NotFoundPresenter(container.activity, pageCore, error).onCreate()
    }

    /**
     * Records how long the launch that began at [startTime] took, and closes it.
     */
    fun endStartup(finAppInfo: FinAppInfo, startTime: Long, status: String?) {
        val loader = container.getLoader()
        // Duration is now minus startTime, e.g. a start at 1000 ended at 1850 records 850; a null
        // status is recorded as an empty string.
        loader.recordEvent("startup_end", true, mapOf("duration" to System.currentTimeMillis() - startTime, "status" to status.orEmpty()))
        loader.getStartupTimer().end(finAppInfo.appId)
    }
}
