/*
 * A per-page registry that owns one VideoEmbeddedClientsManager and a map of surfaces by key. Its
 * companion builds event names and surface keys from a view id.
 */
package com.syvonix.lib.applet.page.embedded

import android.view.Surface
import com.syvonix.lib.applet.page.embedded.video.VideoEmbeddedClientsManager

/**
 * The same-layer widgets of one page: the video clients and the surfaces the widgets draw on, by
 * key.
 */
class EmbeddedManager {

    private val videoClientsManager = VideoEmbeddedClientsManager()
    private val surfaces = HashMap<String, Surface>()

    fun getVideoClientsManager(): VideoEmbeddedClientsManager = videoClientsManager

    fun setSurface(key: String, surface: Surface?) {
        // Passing null removes the key, so getSurface then returns null; a second surface for the
        // same key replaces the first.
        if (surface == null) surfaces.remove(key) else surfaces[key] = surface
    }

    fun getSurface(key: String): Surface? = surfaces[key]

    companion object {

        /** The page event a widget's insertion is told on; the destroy event has the same form. */
        @JvmStatic
        fun getEventName(viewId: String?): String = "onTongcengWidgetInsert_$viewId"

        /**
         * For example, the view id "m1" gives the key "surface_m1".
         */
        @JvmStatic
        fun getSurfaceKey(viewId: String): String = "surface_$viewId"
    }
}
