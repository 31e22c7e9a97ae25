package com.syvonix.lib.applet.modules.report.model

/**
 * What a recorder call says beyond the applet and page: its description, the launch type
 * ("cold_start" or "hot_start") and the page id.
 */
data class EventPayload(
    val desc: String? = null,
    val start_type: String? = null,
    val page_id: String? = null
)
