package com.syvonix.lib.applet.page.components.canvas

/**
 * The drawing state of an [ICanvas].
 */
interface ICanvasContext {

    /** Drops the recorded drawing and what it holds. */
    fun release()
}
