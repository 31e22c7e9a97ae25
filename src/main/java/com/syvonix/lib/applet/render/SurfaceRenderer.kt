/*
 * Mirrors the three SurfaceHolder callbacks, each one also given the render thread, plus a release
 * call of its own.
 */
package com.syvonix.lib.applet.render

import android.view.SurfaceHolder
import com.syvonix.lib.applet.graphics.render.thread.BaseRenderThread

/**
 * Draws on a [RenderSurfaceView]: told of its surface's life, with the thread it renders on.
 */
interface SurfaceRenderer {

    fun onSurfaceCreated(holder: SurfaceHolder, thread: BaseRenderThread)

    fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int, thread: BaseRenderThread)

    fun onSurfaceDestroyed(holder: SurfaceHolder, thread: BaseRenderThread)

    fun release()
}
