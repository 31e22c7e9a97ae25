package com.syvonix.lib.applet.db.entity

/**
 * A recorded event kept until it is uploaded: its id, the API server it goes to, its event code,
 * and the event as JSON.
 */
data class ReportEvent(
    val id: String,
    val apiUrl: String,
    val eventType: String,
    val data: String
)
