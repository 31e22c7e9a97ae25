/*
 * Holds the parsed fields of an animate request. Every property is nullable or has a default, and
 * duration starts at 0.
 */
package com.syvonix.lib.applet.page.components.coverview.model

/**
 * animateCoverView's request (Gson): the cover, the time in ms, and the style it ends with.
 */
class AnimateParams(
    val viewId: String? = null,
    val duration: Long = 0,
    val finalStyle: FinalStyle? = null
) {
    class FinalStyle(
        val left: Float? = null,
        val top: Float? = null,
        val offsetLeft: Float? = null,
        val offsetTop: Float? = null,
        val rotate: Float? = null,
        val opacity: Float? = null,
        val scaleX: Float? = null,
        val scaleY: Float? = null
    )
}
