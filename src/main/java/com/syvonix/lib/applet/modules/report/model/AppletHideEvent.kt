/*
 * Builds the report record for an applet moving to the background, passing the common fields to
 * Event with event_code fixed as applet_hide.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * No custom_data is passed, so Event's own default for it applies here.
 */
data class AppletHideEvent(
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
    event_code = "applet_hide",
    event_code_desc = "小程序切入后台",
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
