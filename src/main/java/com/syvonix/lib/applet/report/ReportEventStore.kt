/*
 * Persists pending report events as JSON files named by event id, in one directory per apiServer,
 * and reads them back through fromJson.
 */
package com.syvonix.lib.applet.report

import android.content.Context
import com.syvonix.lib.applet.cache.ScopedFileStore
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * The recorded events waiting for upload to one API server, oldest first.
 */
class ReportEventStore(context: Context, private val apiServer: String) : ScopedFileStore<ReportEvent>(context, false) {

    override fun fromJson(content: String): ReportEvent? = gson.fromJson(content, ReportEvent::class.java)

    override fun getKey(entity: ReportEvent): String = entity.id

    /**
     * The MD5 of apiServer gives a fixed-length, path-safe directory name, so each server URL maps
     * to its own folder.
     */
    override fun getSubDirectory(): String = "/reportevent/${MD5Utils.getMD5String(apiServer)}"
}
