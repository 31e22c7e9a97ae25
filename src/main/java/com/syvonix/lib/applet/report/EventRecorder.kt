/*
 * Every public record method logs through FLog; the launch, show, hide and share ones also build a
 * typed report event and pass it to record. record turns that into a ReportEvent with a fresh UUID
 * and a JSON body, then offers it to each listener serving that API URL. When a listener accepts
 * the event but does not report it itself, the event is saved in that server's ReportEventStore
 * and the listener is told. Reporters later read batches with queryEvents and drop sent ones with
 * deleteEvents.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.AppletHideEvent
import com.syvonix.lib.applet.modules.report.model.AppletLaunchEvent
import com.syvonix.lib.applet.modules.report.model.AppletShareEvent
import com.syvonix.lib.applet.modules.report.model.AppletShowEvent
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.EventPayload
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo
import com.syvonix.lib.applet.utils.AppContextProvider
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Records what happens to applets, for the report upload: every call is logged, and launches,
 * page shows and hides and shares are kept per API server until a registered reporter of that
 * server uploads them.
 */
class EventRecorder : ReportEventSource {

    /**
     * Copy-on-write, so listeners can be added while record iterates, and each iteration sees a
     * fixed snapshot.
     */
    private val listeners = CopyOnWriteArrayList<ReportEventSource.ReportEventListener>()

    override fun addListener(listener: ReportEventSource.ReportEventListener) {
        // Adding the same listener twice keeps one entry, so an event is never offered to it
        // twice.
        listeners.addIfAbsent(listener)
    }

    /** Up to [limit] stored events of [apiServer], oldest first; null without an application. */
    fun queryEvents(apiServer: String, limit: Int): List<ReportEvent>? =
        store(apiServer)?.loadAll()?.take(limit)

    fun deleteEvents(apiServer: String, events: List<ReportEvent>) {
        // Removes exactly the given events; with no application context nothing happens.
        store(apiServer)?.removeAll(events)
    }

    /**
     * A new store object on every call, needing only the global context and the server URL;
     * without a context every caller gets null and skips its step.
     */
    private fun store(apiServer: String) =
        AppContextProvider.getGlobalAppContext()?.let { ReportEventStore(it, apiServer) }

    /**
     * Offers [event] to each reporter of its server: stored, then announced, unless the reporter
     * does not take its type or sent it on its own.
     */
    private fun record(event: Event<Any>) {
        // One ReportEvent, with one id, is shared by every listener below. plain copies the event
        // into the base Event class first; Gson serialises by runtime class, so any fields a
        // subtype adds stay out of the JSON.
        val reportEvent = ReportEvent(UUID.randomUUID().toString(), event.api_url, event.event_code, gSon.toJson(plain(event)))
        // Only listeners whose server matches see the event; checkReportable and reportEvent
        // answer through callbacks, so saving may happen later and on whatever thread they call
        // back on.
        listeners.filter { it.matchesApiServer(reportEvent) }.forEach { listener ->
            listener.checkReportable(reportEvent) { reportable ->
                if (reportable) {
                    listener.reportEvent(reportEvent) { reported ->
                        if (!reported) {
                            // Stored under the event's own apiUrl, then onEventRecorded fires; an
                            // event the listener reported itself is neither stored nor announced.
                            store(reportEvent.apiUrl)?.save(reportEvent)
                            listener.onEventRecorded(reportEvent)
                        }
                    }
                }
            }
        }
    }

    /** [event] as its base type, the form that is stored and sent. */
    private fun plain(event: Event<Any>): Event<Any> = Event(
        event.event_code, event.event_code_desc, event.timestamp, event.applet_id, event.applet_ver,
        event.applet_sequence, event.is_gray, event.basic_pack_version, event.organ_id, event.api_url,
        event.payload, event.ext_data, event.custom_data
    )

    /**
     * A framework's info or archive could not be had from url.
     */
    fun recordFrameworkLoadFailed(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        // Only logged: a framework load failure is not turned into a report event or stored.
        FLog.w(
            TAG,
            "framework_load_failed appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl url=$url desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * An applet's info could not be had from url.
     */
    fun recordAppletInfoFailEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isFromCode: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    ) {
        // Only logged, like framework load failures; no report event is made.
        FLog.w(
            TAG,
            "applet_info_failed appId=$appId appVersion=$appVersion sequence=$sequence isFromCode=$isFromCode " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl url=$url desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * An applet started, by startType ("cold_start" or "hot_start"), at pagePath.
     */
    fun onAppletStart(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        scene: String,
        desc: String,
        timestamp: Long,
        startType: String,
        pagePath: String
    ) {
        // Logged at debug level, then recorded; desc and startType go into the payload, pagePath
        // and scene into the ext data.
        FLog.d(
            TAG,
            "applet_launch appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl scene=$scene desc=$desc " +
                "timestamp=$timestamp startType=$startType pagePath=$pagePath"
        )
        record(
            AppletLaunchEvent(
                timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl,
                EventPayload(desc = desc, start_type = startType), ExtDataEventInfo(page_path = pagePath, scene = scene)
            )
        )
    }

    /**
     * An applet failed to start, with desc saying why.
     */
    fun onAppletFailure(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        // Unlike onAppletStart, a failed start is only logged, so no stored event shows it.
        FLog.w(
            TAG,
            "applet_launch_failed appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl desc=$desc timestamp=$timestamp"
        )
    }

    /**
     * The page pageId at pagePath was hidden; extInfo holds how long it stayed and how it closed.
     */
    fun recordPageHideEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        extInfo: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "page_hide appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl pageId=$pageId pagePath=$pagePath " +
                "timestamp=$timestamp extInfo=$extInfo"
        )
        // The page path from extInfo wins, and pagePath only fills it when that is null. Example:
        // an extInfo path of "pages/a" with a pagePath of "pages/b" keeps "pages/a".
        record(
            AppletHideEvent(
                timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl,
                EventPayload(page_id = pageId), extInfo.copy(page_path = extInfo.page_path ?: pagePath)
            )
        )
    }

    /**
     * The page pageId at pagePath was shown; extInfo holds its referrer, scene and share depth.
     */
    fun recordPageShowEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
        extInfo: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "page_show appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl pageId=$pageId pagePath=$pagePath " +
                "timestamp=$timestamp extInfo=$extInfo"
        )
        // The same merge as for hide: pagePath only fills a missing extInfo page path, and the
        // payload carries only the page id.
        record(
            AppletShowEvent(
                timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl,
                EventPayload(page_id = pageId), extInfo.copy(page_path = extInfo.page_path ?: pagePath)
            )
        )
    }

    /**
     * The applet was shared, from scene at share depth as extData tells.
     */
    fun recordShareEvent(
        appId: String,
        appVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        extData: ExtDataEventInfo
    ) {
        FLog.d(
            TAG,
            "applet_share appId=$appId appVersion=$appVersion sequence=$sequence isGray=$isGray " +
                "frameworkVersion=$frameworkVersion organId=$organId apiUrl=$apiUrl timestamp=$timestamp extData=$extData"
        )
        // A share carries an empty payload; everything about it comes from extData as given.
        record(
            AppletShareEvent(
                timestamp, appId, appVersion, sequence, isGray, frameworkVersion, organId, apiUrl,
                EventPayload(), extData
            )
        )
    }

    companion object {
        /**
         * The tag for every FLog line written here.
         */
        private const val TAG = "EventRecorder"
    }
}
