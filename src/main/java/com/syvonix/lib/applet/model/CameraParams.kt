package com.syvonix.lib.applet.model

/**
 * The page's settings of a camera component.
 */
data class CameraParams(
    val mode: String? = null,
    val resolution: String? = null,
    val devicePosition: String? = null,
    val flash: String? = null,
    val frameSize: String? = null
)
