package com.syvonix.lib.applet.modules.report.model

/** One upload: who sends it, its events, when, and the host's extra report data. */
data class PrivateReportRecord(
    val app_info: AppInfo,
    val device_info: DeviceInfo,
    val events: List<Event<Any>>,
    val timestamp: Long,
    val extend_info: Map<String, Any>
)
