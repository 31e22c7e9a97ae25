/*
 * Builds the report record for an applet launch, passing the common fields to Event with
 * event_code fixed as applet_launch.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Like the hide event, it passes no custom_data, so Event's own default for it applies.
 */
data class AppletLaunchEvent(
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
    event_code = "applet_launch",
    event_code_desc = "小程序启动调用",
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
