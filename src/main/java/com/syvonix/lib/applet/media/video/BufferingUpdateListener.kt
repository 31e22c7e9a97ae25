/*
 * A player listener subtype that receives updates of the buffered percentage.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player's buffered percentage. */
abstract class BufferingUpdateListener : PlayerListener() {
    abstract fun onBufferingUpdate(player: VideoPlayer, percent: Int)
}
