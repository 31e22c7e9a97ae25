/*
 * Appends launch events to a list under the profiler's lock, each paired with an optional package
 * name.
 */
package com.syvonix.lib.applet.modules.profiler

import com.syvonix.lib.applet.main.event.AppletEvent

/**
 * Keeps an applet's timed launch events in the order they happened, with the package each
 * belongs to, if any.
 */
class FinAppletPerformanceProfiler {

    val events = mutableListOf<Pair<AppletEvent, String?>>()

    @Synchronized
    fun recordEvent(event: AppletEvent, packName: String? = null) {
        // Without packName, the event is stored with null.
        events.add(event to packName)
    }
}
