/*
 * Service-side listener that the player calls with each position and duration tick.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player's position ticks. */
abstract class PositionChangeCallback : PlayerListener() {
    abstract fun onPositionChanged(player: VideoPlayer, position: Int, duration: Int)
}
