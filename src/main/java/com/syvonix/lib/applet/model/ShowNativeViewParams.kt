package com.syvonix.lib.applet.model

/**
 * A native component the page shows: its id, its kind ("camera", "live-player", "live-pusher")
 * and the page's settings for it; [sameLayer] when it is drawn inside the page's web view.
 */
data class ShowNativeViewParams(
    val nativeViewId: String = "",
    val type: String? = null,
    val params: Map<String, Any>? = null,
    var sameLayer: Boolean = false
)
