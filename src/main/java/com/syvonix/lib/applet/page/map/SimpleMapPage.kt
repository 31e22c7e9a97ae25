/*
 * Registers and clears an embedded-widget surface for a map id without drawing into it or taking
 * touches. Both touch methods return false and onDraw does nothing, so the surface is only stored
 * with the embedded manager while it exists.
 */
package com.syvonix.lib.applet.page.map

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.embedded.SurfaceWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

internal class SimpleMapPage(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceWidgetClient(pageCore, params, widget) {

    /**
     * The non-null assertion means a missing "map-id" parameter throws on first access.
     */
    private val mapId by lazy { params["map-id"]!! }

    override val viewId: String
        get() = mapId

    override fun handleTouch(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onDraw(canvas: Canvas, surface: Surface?) = Unit

    override fun onDestroy() {
        super.onDestroy()
        // Clears the entry just as onSurfaceDestroyed does, so either teardown path removes the
        // surface for this map id.
        embeddedManager.setSurface(EmbeddedManager.getSurfaceKey(mapId), null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        embeddedManager.setSurface(EmbeddedManager.getSurfaceKey(mapId), surface)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        embeddedManager.setSurface(EmbeddedManager.getSurfaceKey(mapId), null)
    }

}
