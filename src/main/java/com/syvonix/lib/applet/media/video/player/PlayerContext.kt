/*
 * Ties a service VideoPlayer to whichever VideoPlayerView currently displays it. setPlayer moves
 * the display: the old view is hidden and detached from surface hand-off. The new view is stamped
 * with this page and player id, shown, and has its surface routed to the service player through
 * setSurface. The pip, pip-active and fullscreen flags are plain state kept for callers.
 */
package com.syvonix.lib.applet.media.video.player

import android.content.Context
import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.media.video.VideoPlayer
import com.syvonix.lib.applet.media.video.VideoPlayerView

/**
 * One video of a page: its service [videoPlayer] and the view it plays in now (inline, fullscreen
 * or the floating window), with its window-mode flags.
 */
class PlayerContext(
    val context: Context,
    private val pageId: Int,
    private val playerId: String,
    val videoPlayer: VideoPlayer
) {
    private var player: VideoPlayerView? = null
    private var pipMode = false
    private var pipActive = false
    private var fullscreenMode = false

    fun getPageId(): Int = pageId

    fun getPlayerId(): String = playerId

    fun getPlayer(): VideoPlayerView? = player

    /** Plays in [view] from now on: it shows, and the one before hides. */
    fun setPlayer(view: VideoPlayerView?) {
        // Passing the current view again does nothing, so its surface is not sent twice. Passing
        // null only hides and detaches the old view.
        if (view === player) return
        player?.run {
            setOnSurfaceAvailable(null)
            visibility = View.GONE
        }
        player = view
        view?.run {
            pageId = this@PlayerContext.pageId
            playerId = this@PlayerContext.playerId
            visibility = View.VISIBLE
            // setOnSurfaceAvailable calls back at once when a surface exists, so the service
            // player can receive it within this same call.
            setOnSurfaceAvailable { setSurface(it) }
        }
    }

    fun setSurface(surface: Surface?) = videoPlayer.setSurface(surface)

    fun isInPipMode(): Boolean = pipMode

    fun setPipMode(pipMode: Boolean) {
        this.pipMode = pipMode
    }

    fun setPipActive(active: Boolean) {
        pipActive = active
    }

    fun isFullscreen(): Boolean = fullscreenMode

    fun setFullscreenMode(fullscreen: Boolean) {
        fullscreenMode = fullscreen
    }

    /** Puts the view back to the size its page gave it. */
    fun resetLayout() {
        player?.requestLayout()
    }
}
