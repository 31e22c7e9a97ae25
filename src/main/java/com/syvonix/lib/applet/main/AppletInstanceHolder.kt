/*
 * Keeps one holder per activity in a WeakHashMap keyed by that activity, and builds its main
 * Canvas2DView lazily, only once, on the first getMainCanvas call.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import java.util.WeakHashMap

/**
 * What one applet activity holds for its game: the main canvas, the first a game asks for.
 */
class AppletInstanceHolder private constructor(private val activity: FinAppHomeActivity) {

    private val mainCanvas by lazy { Canvas2DView(activity) }

    /**
     * Returned as Any, so callers cast it to the canvas type.
     */
    fun getMainCanvas(): Any = mainCanvas

    companion object {
        private val holders = WeakHashMap<FinAppHomeActivity, AppletInstanceHolder>()

        fun get(activity: FinAppHomeActivity): AppletInstanceHolder =
            holders.getOrPut(activity) { AppletInstanceHolder(activity) }
    }
}
