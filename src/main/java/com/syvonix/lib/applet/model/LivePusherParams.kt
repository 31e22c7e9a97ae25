package com.syvonix.lib.applet.model

/**
 * The page's settings of a live pusher component.
 */
data class LivePusherParams(
    val url: String? = null,
    val mode: String? = null,
    val autopush: Boolean? = null,
    val muted: Boolean? = null,
    val enableCamera: Boolean? = null,
    val devicePosition: String? = null
)
