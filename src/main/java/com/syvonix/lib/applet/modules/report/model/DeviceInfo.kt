package com.syvonix.lib.applet.modules.report.model

/** The device a report comes from; screen is height*width in pixels. */
data class DeviceInfo(
    val device_id: String,
    val os: String,
    val os_version: String,
    val brand: String,
    val model: String,
    val screen: String
)
