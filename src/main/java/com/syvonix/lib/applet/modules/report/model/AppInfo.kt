package com.syvonix.lib.applet.modules.report.model

/** The host app and SDK a report comes from. */
data class AppInfo(
    val app_name: String,
    val package_name: String,
    val app_version: String,
    val sdk_key: String,
    val sdk_version: String,
    val fingerprint: String
)
