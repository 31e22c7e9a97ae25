/*
 * A report event with the server's field names, generic in its payload type. Most fields are open
 * so subclasses can override them.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * One reported event as the server receives it: its code and label, the applet and framework it
 * came from, the API server it is reported to, and its payload and page extras.
 */
open class Event<out T>(
    val event_code: String,
    val event_code_desc: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    open val api_url: String,
    open val payload: T,
    open val ext_data: ExtDataEventInfo?,
    open val custom_data: CustomData? = null
) {
    /**
     * Prints only the code, server, applet id and time, leaving out the payload and extras.
     */
    override fun toString() = "Event(event_code=$event_code, api_url=$api_url, applet_id=$applet_id, timestamp=$timestamp)"
}
