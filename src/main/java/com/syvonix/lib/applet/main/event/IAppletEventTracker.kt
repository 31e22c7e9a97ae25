/*
 * Exposes the profiler and takes time-stamped launch events, either for a whole applet or for one
 * named package of an applet.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

/**
 * Tracks timed launch events of applets and their packages.
 */
interface IAppletEventTracker {

    val finAppletPerformanceProfiler: FinAppletPerformanceProfiler

    fun trackEvent(appId: String, eventName: String, timestamp: Long)

    fun trackEventForPack(appId: String, packName: String, eventName: String, timestamp: Long)
}
