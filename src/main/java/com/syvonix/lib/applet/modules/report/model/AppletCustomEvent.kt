/*
 * Builds the report record for a custom event by passing every common field plus custom_data to
 * Event, with event_code fixed as custom_event and a fixed description.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Generated equals, hashCode and copy use only these constructor properties; the fixed event code
 * sits in Event.
 */
data class AppletCustomEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: EventPayload,
    override val ext_data: ExtDataEventInfo,
    override val custom_data: CustomData
) :
    Event<EventPayload>(
        event_code = "custom_event",
        event_code_desc = "自定义事件",
        timestamp,
        applet_id,
        applet_ver,
        applet_sequence,
        is_gray,
        basic_pack_version,
        organ_id,
        api_url,
        payload,
        ext_data,
        custom_data = custom_data
    )
