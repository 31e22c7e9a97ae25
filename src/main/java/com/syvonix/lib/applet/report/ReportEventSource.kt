/*
 * Links the event recorder to per-server reporters: listeners added through addListener are
 * matched to each event by matchesApiServer, and their callback answers decide whether the event
 * is sent alone or stored for a later batch.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

/**
 * Where recorded events come from, for the reporters that upload them.
 */
interface ReportEventSource {

    fun addListener(listener: ReportEventListener)

    /**
     * A reporter of one API server. For each event of its server the source asks checkReportable,
     * then reportEvent (true: sent on its own); an event not sent is stored and onEventRecorded
     * follows.
     */
    interface ReportEventListener {

        fun matchesApiServer(event: ReportEvent): Boolean

        fun checkReportable(event: ReportEvent, result: (reportable: Boolean) -> Unit)

        fun onEventRecorded(event: ReportEvent)

        fun reportEvent(event: ReportEvent, result: (reported: Boolean) -> Unit)
    }
}
