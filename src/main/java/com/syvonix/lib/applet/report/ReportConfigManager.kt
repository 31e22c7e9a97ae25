/*
 * Persists one ReportConfigCache per apiServer as JSON in shared preferences and merges each
 * server ReportConfig over it field by field; readers always reload from preferences rather than
 * keeping a copy in memory.
 */
package com.syvonix.lib.applet.report

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.store.FinAppStore
import com.syvonix.lib.applet.rest.model.ReportConfig

/**
 * The report rules of one store's server, kept in preferences by apiServer: the defaults of
 * ReportConfigCache until the server answers an upload with its own.
 */
class ReportConfigManager(application: Application, finStore: FinAppStore) {

    private val prefs = application.getSharedPreferences("fin_applet_report_config", Context.MODE_PRIVATE)
    /**
     * Every manager uses the same preferences file, so two stores with one apiServer share and
     * overwrite a single entry.
     */
    private val key = finStore.getFinStoreConfig().apiServer

    /** Gives the rules in force to [callback], on the calling thread. */
    fun getReportConfig(callback: ReportConfigCallback) {
        callback.onReportConfig(load())
    }

    /** Takes the fields [reportConfig] has over the rules in force; null changes nothing. */
    @Synchronized
    fun updateReportConfig(reportConfig: ReportConfig?) {
        reportConfig ?: return
        val current = load()
        // Example: a reply with only reportInterval set replaces the interval and keeps the stored
        // message types, both thresholds and reportable.
        val updated = ReportConfigCache(
            reportConfig.reportMsgTypes ?: current.reportMsgTypes,
            reportConfig.reportMsgSizeThreshold ?: current.reportMsgSizeThreshold,
            reportConfig.reportCountThreshold ?: current.reportCountThreshold,
            reportConfig.reportInterval ?: current.reportInterval,
            reportConfig.reportable ?: current.reportable
        )
        // apply writes to disk in the background, but the preferences object already holds the new
        // string, so the next load sees it.
        prefs.edit().putString(key, gSon.toJson(updated)).apply()
    }

    /**
     * An absent entry yields the defaults of a new ReportConfigCache.
     */
    @Synchronized
    private fun load(): ReportConfigCache =
        prefs.getString(key, null)?.let { gSon.fromJson(it, ReportConfigCache::class.java) } ?: ReportConfigCache()

    interface ReportConfigCallback {
        fun onReportConfig(reportConfigCache: ReportConfigCache)
    }
}
