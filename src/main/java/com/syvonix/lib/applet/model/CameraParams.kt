package com.syvonix.lib.applet.model

/**
 * The page's settings of a camera component, with the ids of a same-layer camera.
 */
data class CameraParams(
    val mode: String? = null,
    val resolution: String? = null,
    val devicePosition: String? = null,
    val flash: String? = null,
    val frameSize: String? = null,
    val cameraId: String? = null,
    val webviewId: Int = 0,
    val hide: Boolean = false
) {
    /** The resolution, "medium" when the page gave none. */
    val resolutionCompat: String
        get() = resolution ?: "medium"
}
