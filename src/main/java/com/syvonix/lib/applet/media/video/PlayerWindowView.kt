/*
 * Hosts one lazily made VideoPlayerView that a PlayerContext can borrow, either to fill the window
 * or to float over part of it. showPip places and sizes that view from a rect, remembers the
 * context and hands it the view. removePip restores full size first and then lets the context drop
 * the view. updateScreen pulls the floating view back inside the window's current bounds. The
 * fullscreen flag is only stored here for callers to read.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Rect
import android.widget.FrameLayout
import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * The activity's window for video players taken out of their pages; covers can sit on it.
 */
class PlayerWindowView(context: Context) : FrameLayout(context) {

    private var fullScreen = false

    fun isFullScreen(): Boolean = fullScreen

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    /**
     * This counts as showing only when the window is visible and holds a child. The player view is
     * added lazily, so the window reads as not showing until fullscreenPlayer has first been read.
     */
    fun isShowing(): Boolean = visibility == VISIBLE && childCount > 0

    /** The window's one player view, fullscreen or floating; hidden until a player context uses it. */
    val fullscreenPlayer: VideoPlayerView by lazy {
        VideoPlayerView(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    private var pipContext: PlayerContext? = null

    /** Floats the window player at [rect] of the content, playing [pContext]'s video. */
    fun showPip(pContext: PlayerContext, rect: Rect) {
        pipContext = pContext
        // The rect's width and height become the view's size, and its left and top become margins,
        // so the rect is taken in this window's coordinates.
        fullscreenPlayer.layoutParams = LayoutParams(rect.width(), rect.height()).apply {
            leftMargin = rect.left
            topMargin = rect.top
        }
        pContext.setPlayer(fullscreenPlayer)
    }

    fun hasPip(): Boolean = pipContext != null

    fun removePip() {
        // With no floating player this returns at once, so repeated calls do nothing.
        val pContext = pipContext ?: return
        pipContext = null
        fullscreenPlayer.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        pContext.setPlayer(null)
    }

    /** Keeps the floating player inside the window after the screen changed. */
    fun updateScreen() {
        val params = fullscreenPlayer.layoutParams as? LayoutParams ?: return
        // Each margin is clamped so the view fits. For example, with a 1080-wide window and a
        // 400-wide player, a left margin of 900 becomes 680. If the player is wider than the
        // window, the upper bound falls to 0.
        params.leftMargin = params.leftMargin.coerceIn(0, maxOf(0, width - params.width))
        params.topMargin = params.topMargin.coerceIn(0, maxOf(0, height - params.height))
        fullscreenPlayer.requestLayout()
    }
}
