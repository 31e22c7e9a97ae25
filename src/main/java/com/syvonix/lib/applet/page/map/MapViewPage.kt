/*
 * Bridges an embedded-widget surface to a native map view held in the page's map layout. When the
 * surface is created, it is registered with the embedded manager under the map id, and a runnable
 * asks the map layout to insert the native map. Draw callbacks then copy the cached map view onto
 * that surface. Widget touches are rebuilt, scaled down by screen density and dispatched to the
 * map view. mapType, reported through a subscribed event, decides how the map view is found and
 * when the insert work runs.
 */
package com.syvonix.lib.applet.page.map

import android.graphics.Canvas
import android.graphics.Matrix
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.modules.event.EventIdGenerator
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.page.embedded.SurfaceWidgetClient
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

internal class MapViewPage(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceWidgetClient(pageCore, params, widget), ViewTreeObserver.OnDrawListener {
    /**
     * Read lazily with a non-null assertion, so a missing "map-id" parameter throws on first use,
     * not at construction; it keys the surface, the tag lookup and the event name.
     */
    private val mapId by lazy { params["map-id"]!! }
    /**
     * The child of the map layout that gets copied onto the surface; it is cleared on unbind, so
     * the next draw callback looks it up again.
     */
    private var mapView: View? = null
    private var observer: ViewTreeObserver? = null

    private var mapType: String? = null
    /**
     * Set after each refresh from the view-tree draw callback, so the callback that follows is
     * skipped.
     */
    private var skipNextDraw: Boolean = false

    override val viewId: String
        get() = mapId

    /**
     * Finds the map's container by tag, then picks the view that receives the event: for "baidu"
     * it is the first child of the first child, otherwise the first child; returns false when
     * either lookup fails.
     */
    override fun handleTouch(event: MotionEvent): Boolean {
        val mapLayout =
            pageCore.mapLayout.findViewWithTag<ViewGroup>("$mapId") ?: return false
        val view = if (mapType == "baidu") {
            (mapLayout.getChildAt(0) as? ViewGroup)?.run { getChildAt(0) }
        } else {
            mapLayout.getChildAt(0)
        } ?: return false
        return if (mapType == "baidu") {
            // For "baidu" the dispatch is posted to the UI thread and true is returned at once,
            // without waiting for the map view's own result.
            activity.runOnUiThread { view.dispatchTouchEvent(event) }
            true
        } else {
            view.dispatchTouchEvent(event)
        }
    }

    /**
     * Copies the event with pointer ids renumbered 0..n-1 in index order and hands the copy to
     * handleTouch; a null event yields false.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            val pointerProperties = arrayOfNulls<MotionEvent.PointerProperties>(it.pointerCount)
            for (i in pointerProperties.indices) {
                val properties = MotionEvent.PointerProperties()
                it.getPointerProperties(i, properties)
                properties.id = i
                pointerProperties[i] = properties
            }
            val pointerCoords = arrayOfNulls<MotionEvent.PointerCoords>(it.pointerCount)
            for (i in pointerCoords.indices) {
                val coords = MotionEvent.PointerCoords()
                it.getPointerCoords(i, coords)
                pointerCoords[i] = coords
            }
            val action = when {
                // A pointer going down or up at index 0 is reported with the ACTION_POINTER_2
                // constants, which encode pointer index 1.
                it.actionMasked == MotionEvent.ACTION_POINTER_DOWN && it.actionIndex == 0 -> {
                    MotionEvent.ACTION_POINTER_2_DOWN
                }
                it.actionMasked == MotionEvent.ACTION_POINTER_UP && it.actionIndex == 0 -> {
                    MotionEvent.ACTION_POINTER_2_UP
                }
                else -> {
                    it.action
                }
            }
            val trans = MotionEvent.obtain(
                it.downTime,
                it.eventTime,
                action,
                it.pointerCount,
                pointerProperties,
                pointerCoords,
                it.metaState,
                it.buttonState,
                it.xPrecision,
                it.yPrecision,
                it.deviceId,
                it.edgeFlags,
                it.source,
                it.flags
            )

            // Divides coordinates by density before dispatch; for example, density 3 turns a touch
            // at x=300 into x=100.
            val matrix = Matrix()
            matrix.setScale(1f / density, 1f / density)
            trans.transform(matrix)

            return handleTouch(trans)
        }
        return false
    }

    /**
     * Renders the cached map view into the given canvas; any exception thrown while drawing is
     * printed and swallowed.
     */
    override fun onDraw(canvas: Canvas, surface: Surface?) {
        try {
            mapView?.draw(canvas)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindMap()
    }

    /**
     * Removes the surface registered for this map id and drops the cached view; both onDestroy and
     * onSurfaceDestroyed call it.
     */
    private fun unbindMap() {
        embeddedManager.setSurface(EmbeddedManager.getSurfaceKey(mapId), null)
        mapView = null
        observer?.let {
            if (it.isAlive) {
                it.removeOnDrawListener(this)
            } else {
                pageCore.viewTreeObserver.removeOnDrawListener(this)
            }
        }
    }

    /**
     * Refreshes on alternate calls: with draw passes 1, 2, 3 and 4, the surface is refreshed on 1
     * and 3, while passes 2 and 4 only clear the flag. On first use the map view is looked up two
     * levels down inside the tagged container.
     */
    override fun onDraw() {
        if (skipNextDraw) {
            skipNextDraw = false
            return
        }

        if (mapView == null) {
            mapView = (pageCore.mapLayout.findViewWithTag<ViewGroup>(mapId)?.getChildAt(0) as? ViewGroup)?.getChildAt(0)
            refreshSurface()
            skipNextDraw = true
        } else {
            refreshSurface()
            skipNextDraw = true
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // Registering the surface first lets the runnable find it; if it is gone by the time the
        // runnable runs, the runnable stops before attaching the draw listener.
        embeddedManager.setSurface(EmbeddedManager.getSurfaceKey(mapId), surface)

        // The handler stores whatever string the event delivers as mapType; a value that is not a
        // string sets it to null.
        EventHelper.subscribeHandler("customGetUsingMap", params["map"], object : FinEventHandler {
            override fun customInvoke(event: String, param: Any?): Any? {
                mapType = param as? String
                return null
            }
        }, EventIdGenerator.generateId("customGetUsingMap", params["map"]))

        val runnable = Runnable {
            // Asks the map layout to insert the native map with the "data" parameter, then
            // subscribes the web view to this map's event with a JSON body holding the view id.
            pageCore.mapLayout.callHandler("insertNativeMap", params["data"], null)
            val event = JSONObject().put("viewId", mapId).toString()
            pageCore.subscribeWebViewEvent(EmbeddedManager.getEventName(mapId), event)
            embeddedManager.getSurface(EmbeddedManager.getSurfaceKey(mapId)) ?: return@Runnable
            // Each draw of the OnDrawListenLayout wrapper refreshes the surface; on the first draw
            // it also caches the wrapper's first child as the map view.
            pageCore.mapLayout.findViewWithTag<ViewGroup>("$mapId")
                ?.let { frameLayout ->
                    (frameLayout.getChildAt(0) as? OnDrawListenLayout)?.let { layout ->
                        layout.setOnDrawListener(object : OnDrawListenLayout.OnDrawListener {
                            override fun onDraw(canvas: Canvas) {
                                if (mapView == null) {
                                    mapView = layout.getChildAt(0)
                                    refreshSurface()
                                } else {
                                    refreshSurface()
                                }
                            }
                        })
                    }
                }

        }

        // Delay for tencent map
        if (mapType == "tencent") {
            // For "tencent" the runnable runs after 100 ms on the handler; any other type,
            // including null, runs it on the UI thread.
            handler.postDelayed(runnable, 100L)
        } else {
            activity.runOnUiThread(runnable)
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        unbindMap()
    }

    // Draws the map view onto the widget's surface, if one is registered
    private fun refreshSurface() {
        embeddedManager.getSurface(EmbeddedManager.getSurfaceKey(mapId))?.let { drawClient(it) }
    }

}
