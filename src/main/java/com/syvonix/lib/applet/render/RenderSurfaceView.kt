/*
 * Provides a SurfaceView driven by a RenderThread, which receives the holder's surface callbacks
 * and runs queued events, and by a SurfaceStateHolder that remembers the latest surface state. A
 * SurfaceRenderer can be set only once. It is wrapped in a holder callback that first has the
 * remembered state replayed to it and then follows later surface changes. RenderThread notifies
 * the listeners in eventQueue of resume, pause and surface creation and destruction, and
 * setRenderer must be called before setRenderMode.
 */
package com.syvonix.lib.applet.render

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.util.concurrent.CopyOnWriteArrayList

open class RenderSurfaceView(context: Context) : SurfaceView(context) {

    private val glThread: RenderThread = RenderThread(this)
    private val surfaceCallback = SurfaceStateHolder()
    internal var renderer: SurfaceRenderer? = null
    // Copied on the render thread while this thread adds and removes listeners.
    internal val eventQueue = CopyOnWriteArrayList<SurfaceLifecycleListener>()

    init {
        holder.addCallback(glThread)
        holder.addCallback(surfaceCallback)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        glThread.attach()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        glThread.detach()
        // Listeners do not survive detaching, so they have to be added again after the view is
        // reattached.
        eventQueue.clear()
    }

    /**
     * Controls how and when the render thread renders.
     */
    fun setRenderMode(renderMode: Int) {
        if (renderer == null) {
            throw IllegalStateException("You must set renderer before calling setRenderMode")
        }
        glThread.setRenderMode(renderMode)
    }

    fun setRenderer(renderer: SurfaceRenderer) {
        // Only one renderer is allowed per view, so a second setRenderer call throws.
        if (this.renderer != null) {
            throw IllegalStateException("Renderer has already set.")
        }

        val rendererCallback = object : SurfaceHolder.Callback {
            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Uses the renderer parameter rather than the field, and passes glThread along
                // with each event.
                renderer.onSurfaceChanged(surfaceHolder, format, width, height, glThread)
            }

            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                renderer.onSurfaceCreated(surfaceHolder, glThread)
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                renderer.onSurfaceDestroyed(surfaceHolder, glThread)
            }
        }
        // Bring the new callback up to the surface's current state.
        surfaceCallback.replayTo(rendererCallback)
        holder.addCallback(rendererCallback)
        // Set only after the callback is registered, so if replaying throws, the view still has no
        // renderer.
        this.renderer = renderer
    }

    fun queueEvent(runnable: Runnable) {
        glThread.queueEvent(runnable)
    }

    fun removeEvent(runnable: Runnable) {
        glThread.removeEvent(runnable)
    }

    fun queueEventDelayed(delayMillis: Long, runnable: Runnable) {
        glThread.queueEventDelayed(delayMillis, runnable)
    }

    fun removeCallback(callback: SurfaceLifecycleListener) {
        eventQueue.remove(callback)
    }

    fun addCallback(callback: SurfaceLifecycleListener) {
        // A listener already in the list is ignored, so each one is notified once per event.
        if (eventQueue.contains(callback)) {
            return
        }
        eventQueue.add(callback)
    }

    interface SurfaceLifecycleListener {
        fun onResume()
        fun onPause()
        fun onSurfaceCreated()
        fun onSurfaceDestroyed()
    }

    class SurfaceStateHolder : SurfaceHolder.Callback {
        /**
         * 0 before any callback, 1 after surfaceCreated, 2 after surfaceChanged, -1 after
         * surfaceDestroyed.
         */
        private var state = 0
        private var surfaceHolder: SurfaceHolder? = null
        private var lastChangedHolder: SurfaceHolder? = null
        private var width = 0
        private var height = 0
        private var format = 0

        fun replayTo(callback: SurfaceHolder.Callback) {
            // Replays only a live surface. For state 2 after a 1080x1920 change, the callback gets
            // surfaceCreated with the stored holder, then surfaceChanged with 1080 and 1920.
            // States 0 and -1 replay nothing.
            when (state) {
                1 -> callback.surfaceCreated(surfaceHolder!!)
                2 -> {
                    callback.surfaceCreated(surfaceHolder!!)
                    callback.surfaceChanged(lastChangedHolder!!, format, width, height)
                }
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            state = 2
            this.lastChangedHolder = holder
            this.width = width
            this.height = height
            this.format = format
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            state = 1
            surfaceHolder = holder
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Drops the holders and size so that a later replay cannot hand out a destroyed
            // surface.
            state = -1
            surfaceHolder = null
            this.lastChangedHolder = null
            width = 0
            height = 0
            format = 0
        }

    }
}
