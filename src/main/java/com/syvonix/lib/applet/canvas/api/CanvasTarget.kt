/*
 * Adds to CanvasView a read-only bitmap property that holds the canvas's pixels.
 */
package com.syvonix.lib.applet.canvas.api

import android.graphics.Bitmap

/**
 * A canvas that draws into a bitmap of its own.
 */
interface CanvasTarget : CanvasView {

    val bitmap: Bitmap
}
