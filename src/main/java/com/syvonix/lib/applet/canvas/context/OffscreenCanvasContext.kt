package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.api.CanvasView

/**
 * The context of an offscreen canvas.
 */
class OffscreenCanvasContext(view: CanvasView) : CanvasContext(view)
