/*
 * Models a click on an applet element as a report event, forwarding all ten overridden fields
 * unchanged to the Event constructor.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Uses the fixed code "element_click" and its label, and binds the Event type parameter to
 * EventPayload.
 */
data class ElementClickEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload,
    override val ext_data: ExtDataEventInfo
) : Event<EventPayload>(
    "element_click",
    "小程序元素点击",
    timestamp,
    applet_id,
    applet_ver,
    applet_sequence,
    is_gray,
    basic_pack_version,
    organ_id,
    api_url,
    payload,
    ext_data
)
