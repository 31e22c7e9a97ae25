/*
 * A player listener subtype that receives a player's error codes, what and extra.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player's errors. */
abstract class ErrorListener : PlayerListener() {
    abstract fun onError(player: VideoPlayer, what: Int, extra: Int)
}
