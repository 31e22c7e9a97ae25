/*
 * Keeps one registry per FinAppHomeActivity that maps canvas ids to canvas views. getInstance
 * hands out the activity's single manager. createCanvas builds an offscreen canvas of the given
 * physical size and registers it, and addCanvas registers a canvas built elsewhere. getCanvas and
 * removeCanvas find and drop entries by id, so an id names at most one canvas at a time.
 */
package com.syvonix.lib.applet.canvas

import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.offscreen.OffscreenCanvas2D
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.FinAppHomeActivityScope
import com.syvonix.lib.applet.utils.PhysicalSize

class FinCanvasManager private constructor(private val activity: FinAppHomeActivity) {
    companion object {
        /**
         * Shared by all activities and built on first use; it holds each activity's manager, keyed
         * by that activity.
         */
        private val scope: FinAppHomeActivityScope<FinCanvasManager> by lazy {
            FinAppHomeActivityScope<FinCanvasManager>()
        }

        fun getInstance(activity: FinAppHomeActivity): FinCanvasManager {
            // One instance per activity: the scope creates it on the first request and returns the
            // same one afterwards.
            return scope.get(activity) { FinCanvasManager(activity) }
        }
    }

    /**
     * Never reassigned, so isReady always answers true.
     */
    private val ready: Boolean = true

    /**
     * Created on first access; each key is the canvasId of the canvas stored under it.
     */
    private val canvasMap: HashMap<String, CanvasView> by lazy {
        HashMap<String, CanvasView>()
    }


    fun isReady(): Boolean {
        return ready
    }

    /**
     * Null when nothing is registered under the id, including after removeCanvas.
     */
    fun getCanvas(canvasId: String): CanvasView? {
        return canvasMap[canvasId]
    }

    fun removeCanvas(canvas: CanvasView) {
        // Removal is by id, so it drops whatever canvas is currently stored under that id, even a
        // different instance.
        canvasMap.remove(canvas.canvasId)
    }

    fun createCanvas(
        canvasId: String,
        width: Int,
        height: Int
    ): OffscreenCanvas2D {
        val canvas = OffscreenCanvas2D(activity, canvasId, PhysicalSize(width, height))
        // Registering under the same id replaces any earlier canvas with that id.
        addCanvas(canvas)
        return canvas
    }

    fun addCanvas(canvas: CanvasView) {
        canvasMap[canvas.canvasId] = canvas
    }

}
