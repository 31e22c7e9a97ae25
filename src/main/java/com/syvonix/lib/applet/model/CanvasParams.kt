package com.syvonix.lib.applet.model

/**
 * The page's settings of a canvas component: its id, kind ("2d", "webgl"), place in dp, and
 * whether the framework draws it on a native canvas.
 */
data class CanvasParams(
    val canvasId: String? = null,
    val type: String? = null,
    val position: Position = Position(),
    val isNewCanvasSupported: Boolean = false
) {
    /** Size and offset in dp. */
    data class Position(
        val width: Float? = null,
        val height: Float? = null,
        val left: Float? = null,
        val top: Float? = null
    )
}
