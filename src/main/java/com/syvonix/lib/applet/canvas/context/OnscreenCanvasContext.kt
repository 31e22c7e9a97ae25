package com.syvonix.lib.applet.canvas.context

import com.syvonix.lib.applet.canvas.api.CanvasView

/**
 * The context of an onscreen canvas.
 */
class OnscreenCanvasContext(view: CanvasView) : CanvasContext(view)
