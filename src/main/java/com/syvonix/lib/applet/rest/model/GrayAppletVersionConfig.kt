package com.syvonix.lib.applet.rest.model

/**
 * One gray-release rule the host passes with an applet request, as a key and its value.
 */
data class GrayAppletVersionConfig(
    val key: String = "",
    val value: Any? = null
)
