package com.syvonix.lib.applet.rest.model

/** The device the report is sent from. */
data class PrivateReportExp(val deviceId: String)
