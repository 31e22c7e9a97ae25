/*
 * Declares what users of a canvas need from it: the id lookup, the drawing context, and the canvas
 * size in dp.
 */
package com.syvonix.lib.applet.page.components.canvas

/**
 * A canvas of the page or of a game, found by its id, with the context that draws on it.
 */
interface ICanvas {

    fun getCanvasId(): String

    fun getCanvasContext(): ICanvasContext

    /** Width and height in dp. */
    val widthDp: Float

    val heightDp: Float
}
