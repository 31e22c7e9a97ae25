/*
 * Keeps one manager per activity that creates, looks up and releases canvas views by id, held in
 * two separate maps. Non-game applets use 2D views made by createCanvas and read back by
 * getCanvas. Game applets get their canvases lazily through getGameCanvas. Both maps are emptied
 * when the activity's lifecycle reports destroy.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.view.View
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.main.AppletInstanceHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.syvonix.lib.applet.utils.ActivityScopedCache

class CanvasManager private constructor(
    val activity: FinAppHomeActivity
) {

    private val canvasMap = HashMap<String, View>()
    private val gameCanvasMap = HashMap<String, Any>()

    companion object {
        private const val TAG = "CanvasManager"

        private val canvasManagerCache = HashMap<String, CanvasManager>()

        // Instances come only through here, because the constructor is private; the lookup goes
        // through ActivityScopedCache with the shared canvasManagerCache map.
        fun obtain(activity: FinAppHomeActivity): CanvasManager {
            return ActivityScopedCache.getOrCreate(activity, canvasManagerCache) { CanvasManager(it) }
        }
    }

    init {
        activity.lifecycleRegistry.addObserver(object : LifecycleListener() {

            override fun onDestroy() {
                canvasMap.clear()
                gameCanvasMap.clear()
            }
        })
    }

    /**
     * The first game canvas is the on-screen one; every further id gets an off-screen canvas.
     */
    private fun getGameCanvas(canvasId: String): Any {
        // Emptiness, not the id, picks the main canvas: the first id asked for, say "a", gets the
        // applet's main canvas, while a later "b" gets a new OffScreenCanvasV8 and a repeated "a"
        // returns the stored one.
        return if (gameCanvasMap.isEmpty()) {
            val offScreenCanvas = AppletInstanceHolder.get(this.activity).getMainCanvas() as View
            offScreenCanvas.tag = canvasId
            gameCanvasMap[canvasId] = offScreenCanvas
            offScreenCanvas

        } else if (gameCanvasMap.containsKey(canvasId)) {
            gameCanvasMap[canvasId]!!

        } else {
            val offScreenCanvas = OffScreenCanvasV8(canvasId, this.activity)
            gameCanvasMap[canvasId] = offScreenCanvas
            offScreenCanvas
        }
    }

    fun createCanvas(canvasId: String, type: String?): View {
        FLog.d(TAG, "createCanvas canvasId=$canvasId type=$type")
        return if ("webgl".equals(type, ignoreCase = true)) {
            TODO("createCanvas for webgl is not supported yet")
        } else {
            val canvas2DView = Canvas2DView(activity)
            canvas2DView.tag = canvasId
            // A second call with the same id replaces the earlier view in the map without
            // releasing it.
            canvasMap[canvasId] = canvas2DView
            canvas2DView
        }
    }

    fun destroyCanvas(canvasId: String) {
        // Only Canvas2DView entries have their context released; an unknown id does nothing.
        canvasMap.remove(canvasId)?.let {
            if (it is Canvas2DView) {
                it.getCanvasContext().release()
            }
        }
    }

    fun getCanvas(canvasId: String): Any? {
        return if (activity.finAppletContainer.isGame()) {
            getGameCanvas(canvasId)

        } else {
            FLog.d(TAG, "getCanvas canvasId=$canvasId")
            // An id never created through createCanvas makes the !! throw.
            canvasMap[canvasId]!! as ICanvas
        }
    }
}
