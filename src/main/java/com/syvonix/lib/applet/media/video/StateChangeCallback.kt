/*
 * PlayerListener subtype registered through setOnStateChangeCallback; it receives each new state
 * as an Int code.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player's state changes. */
abstract class StateChangeCallback : PlayerListener() {
    abstract fun onStateChanged(player: VideoPlayer, state: Int)
}
