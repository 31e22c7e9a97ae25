package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.api.CanvasView

/**
 * The context of a canvas drawn in the web view's own layer.
 */
class WebCanvasContext2D(view: CanvasView) : CanvasContext(view)
