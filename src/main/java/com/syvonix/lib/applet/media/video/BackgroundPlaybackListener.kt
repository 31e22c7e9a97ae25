/*
 * Adds to the player listener base a callback for when background playback turns on or off.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player go into or out of background playback. */
abstract class BackgroundPlaybackListener : PlayerListener() {
    abstract fun onBackgroundPlaybackChanged(player: VideoPlayer, inBackground: Boolean)
}
