/*
 * Reads the player's video size and state to choose a fullscreen orientation and to tell whether a
 * window mode is supported.
 */
package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * What a player's video allows: its fullscreen orientation and its window modes.
 */
object PlayerUtils {

    /** Landscape for a video wider than tall, else portrait. */
    fun getOrientation(context: PlayerContext): Int {
        val player = context.videoPlayer
        // Ties go to portrait, as with 1080 by 1080 or a 0 by 0 size not yet known; 1920 by 1080
        // gives landscape.
        return if (player.getVideoWidth() > player.getVideoHeight()) {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /** The floating window (mode 3) needs a picture: a prepared, playing or paused player. */
    fun isModeSupported(context: PlayerContext, mode: Int): Boolean =
        mode == 3 && context.videoPlayer.getState() in 3..5
}
