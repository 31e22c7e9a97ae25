package com.syvonix.lib.applet.rest.model

/** The report rules the server answers an upload with; a missing field keeps the current rule. */
data class ReportConfig(
    val reportMsgTypes: List<String>? = null,
    val reportMsgSizeThreshold: Int? = null,
    val reportCountThreshold: Int? = null,
    val reportInterval: Long? = null,
    val reportable: Boolean? = null
)
