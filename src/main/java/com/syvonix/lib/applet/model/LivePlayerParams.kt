package com.syvonix.lib.applet.model

/**
 * The page's settings of a live player component.
 */
data class LivePlayerParams(
    val src: String? = null,
    val mode: String? = null,
    val autoplay: Boolean? = null,
    val muted: Boolean? = null,
    val orientation: String? = null,
    val objectFit: String? = null
)
