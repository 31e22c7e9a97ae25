/*
 * Runs render work on one HandlerThread that attach starts and detach ends. runOnRenderThread and
 * the queueEvent methods all post to that thread's handler, and before attach or after detach they
 * post nothing. Subclasses supply releaseRenderer, which detach posts just before the looper
 * quits. The surface callbacks and the resume and pause hooks do nothing here.
 */
package com.syvonix.lib.applet.graphics.render.thread

import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder

/**
 * A thread that renders a surface: started on [attach], it runs the queued events in order and
 * releases the renderer on [detach].
 */
abstract class BaseRenderThread : SurfaceHolder.Callback {

    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /** How the thread renders, as the surface's owner sets it. */
    var renderMode: Int = 0
        private set

    fun attach() {
        // A second attach while the thread exists is a no-op.
        if (thread != null) return
        thread = HandlerThread("RenderThread").also {
            it.start()
            handler = Handler(it.looper)
        }
    }

    fun detach() {
        val current = thread ?: return
        runOnRenderThread(Runnable { releaseRenderer() })
        // quitSafely still runs releaseRenderer and other messages already due, but drops delayed
        // events due later.
        current.quitSafely()
        // Cleared at once, so calls made after detach post nothing, even while the thread finishes
        // its queue.
        thread = null
        handler = null
    }

    fun setRenderMode(renderMode: Int) {
        this.renderMode = renderMode
    }

    fun runOnRenderThread(runnable: Runnable) {
        handler?.post(runnable)
    }

    fun queueEvent(runnable: Runnable) {
        handler?.post(runnable)
    }

    fun removeEvent(runnable: Runnable) {
        handler?.removeCallbacks(runnable)
    }

    fun queueEventDelayed(delayMillis: Long, runnable: Runnable) {
        handler?.postDelayed(runnable, delayMillis)
    }

    open fun onResume() {
    }

    open fun onPause() {
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
    }

    abstract fun releaseRenderer()
}
