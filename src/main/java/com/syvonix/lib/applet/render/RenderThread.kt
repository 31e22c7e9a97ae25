/*
 * Extends BaseRenderThread to forward lifecycle events to the listeners in the view's eventQueue
 * and to release the view's renderer. Resume, surface creation and surface destruction notify
 * listeners through runOnRenderThread. Pause notifies them directly on the thread that calls
 * onPause.
 */
package com.syvonix.lib.applet.render

import android.view.SurfaceHolder
import com.syvonix.lib.applet.graphics.render.thread.BaseRenderThread

class RenderThread(val surfaceView: RenderSurfaceView) : BaseRenderThread() {

    override fun onResume() {
        super.onResume()
        runOnRenderThread(Runnable {
            // Iterates a snapshot, so listeners added or removed during the pass do not change who
            // is notified this time.
            val list = ArrayList(surfaceView.eventQueue)
            list.forEach { listener ->
                listener.onResume()
            }
            list.clear()
        })
    }

    override fun onPause() {
        super.onPause()
        val list = ArrayList(surfaceView.eventQueue)
        list.forEach { listener ->
            listener.onPause()
        }
        list.clear()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
        runOnRenderThread(Runnable {
            val list = ArrayList(surfaceView.eventQueue)
            list.forEach { listener ->
                listener.onSurfaceCreated()
            }
            list.clear()
        })

    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        super.surfaceDestroyed(holder)
        runOnRenderThread(Runnable {
            val list = ArrayList(surfaceView.eventQueue)
            list.forEach { listener ->
                listener.onSurfaceDestroyed()
            }
            list.clear()
        })
    }

    override fun releaseRenderer() {
        // Does nothing if no renderer was set.
        surfaceView.renderer?.release()
    }
}
