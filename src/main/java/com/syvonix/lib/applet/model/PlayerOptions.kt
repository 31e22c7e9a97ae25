package com.syvonix.lib.applet.model

/**
 * The page's options of a video player; [sameLayer] when the page's web engine draws it.
 */
data class PlayerOptions(
    val videoPlayerId: String = "",
    var sameLayer: Boolean = false
)
