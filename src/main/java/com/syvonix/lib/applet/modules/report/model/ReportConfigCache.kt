package com.syvonix.lib.applet.modules.report.model

/**
 * The report rules in force for one server: the event codes it takes, the size above which an
 * event goes alone (bytes), the count and interval (milliseconds) at which a batch goes, and
 * whether anything is sent at all.
 */
data class ReportConfigCache(
    val reportMsgTypes: List<String> = listOf("applet_launch", "applet_show", "applet_hide", "applet_share", "element_click", "custom_event"),
    val reportMsgSizeThreshold: Int = 64 * 1024,
    val reportCountThreshold: Int = 20,
    val reportInterval: Long = 5 * 60 * 1000L,
    val reportable: Boolean = true
)
