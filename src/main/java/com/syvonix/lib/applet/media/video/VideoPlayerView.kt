/*
 * Plays one video on either the surface of its own TextureView or a surface bound from outside,
 * with a VideoController stacked on top. The current surface is pushed to a single
 * onSurfaceAvailable listener at four points: when that listener is set, when the texture becomes
 * available, and when a surface is bound or unbound. A bound surface takes precedence over the
 * view's own surface. PlayerContext sets the listener and switches visibility, which is why the
 * view starts hidden.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

/**
 * The view a video plays in: its own texture, or a surface bound from outside when the page's web
 * engine draws it in the same layer, with the controls over it. Hidden while no player context
 * uses it.
 */
class VideoPlayerView(context: Context) : FrameLayout(context) {

    /**
     * Written by PlayerContext.setPlayer when a context takes this view; 0 and empty until then.
     */
    var pageId: Int = 0
    var playerId: String = ""

    private var sameLayer = false
    private var fullscreen = false
    private var boundSurface: Surface? = null
    private var ownSurface: Surface? = null
    /**
     * Holds at most one listener. Setting another replaces it, and null stops surface hand-off.
     */
    private var onSurfaceAvailable: ((Surface?) -> Unit)? = null

    val controller: VideoController? = VideoController(context)

    var callback: VideoController.Callback? = null
        set(value) {
            field = value
            // The new callback is told at once, so it can check readiness without waiting for
            // another event.
            value?.checkReady()
        }

    private val textureView = TextureView(context).apply {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
                ownSurface = Surface(texture)
                // A bound surface wins, so a new own surface is only reported while nothing is
                // bound.
                if (boundSurface == null) onSurfaceAvailable?.invoke(ownSurface)
            }

            override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
                // Returning true lets the TextureView release its SurfaceTexture. ownSurface is
                // cleared, so a later unbind hands null.
                ownSurface = null
                return true
            }

            override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
        }
    }

    init {
        visibility = GONE
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(controller, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** Binds a surface from outside in place of the view's own. */
    inner class SurfaceBinder {
        fun bindSurface(surface: Surface) {
            boundSurface = surface
            // The listener switches to the outside surface right away, even while the own texture
            // is still alive.
            onSurfaceAvailable?.invoke(surface)
        }

        fun unbindSurface() {
            // Unbinding with nothing bound does nothing. Otherwise the listener falls back to the
            // view's own surface, which is null if the texture is gone.
            boundSurface ?: return
            boundSurface = null
            onSurfaceAvailable?.invoke(ownSurface)
        }
    }

    private val surfaceBinder = SurfaceBinder()

    fun getSurfaceBinder(): SurfaceBinder = surfaceBinder

    /** Hands the surface to draw on to [listener], at once when there is one. */
    fun setOnSurfaceAvailable(listener: ((Surface?) -> Unit)?) {
        onSurfaceAvailable = listener
        // With both surfaces present the bound one is handed over. With neither, the listener is
        // stored but not called until a surface appears.
        val surface = boundSurface ?: ownSurface
        if (listener != null && surface != null) listener(surface)
    }

    fun isSameLayer(): Boolean = sameLayer

    fun setSameLayer(sameLayer: Boolean) {
        this.sameLayer = sameLayer
    }

    fun setFullscreen(fullscreen: Boolean) {
        this.fullscreen = fullscreen
    }

    /** Touches go to the controls while they show. */
    fun shouldConsumeTouch(): Boolean = controller?.visibility == VISIBLE

    /** Draws the controls for a same-layer player onto [canvas]. */
    fun drawFrame(canvas: Canvas, surface: Surface?) {
        controller?.draw(canvas)
    }
}
