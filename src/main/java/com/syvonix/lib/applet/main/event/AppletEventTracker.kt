/*
 * Turns event arguments into an AppletEvent value and passes it to a performance profiler. The
 * profiler is created on first use and then reused by every later call on the same tracker.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.profiler.FinAppletPerformanceProfiler

class AppletEventTracker : IAppletEventTracker {

    /**
     * By lazy, so no profiler is built until an event is tracked or the property is read.
     */
    override val finAppletPerformanceProfiler: FinAppletPerformanceProfiler by lazy {
        FinAppletPerformanceProfiler()
    }

    override fun trackEvent(appId: String, eventName: String, timestamp: Long) {
        val event = AppletEvent(appId = appId, name = eventName, timestamp = timestamp)
        finAppletPerformanceProfiler.recordEvent(event)
    }

    /**
     * Same as trackEvent, except the pack name also goes to the profiler with the event.
     */
    override fun trackEventForPack(appId: String, packName: String, eventName: String, timestamp: Long) {
        val event = AppletEvent(appId = appId, name = eventName, timestamp = timestamp)
        finAppletPerformanceProfiler.recordEvent(event, packName)
    }
}
