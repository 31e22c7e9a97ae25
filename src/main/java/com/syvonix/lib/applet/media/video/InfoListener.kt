/*
 * A player listener subtype that receives a player's info codes, what and extra.
 */
package com.syvonix.lib.applet.media.video

/** Hears a player's info codes. */
abstract class InfoListener : PlayerListener() {
    abstract fun onInfo(player: VideoPlayer, what: Int, extra: Int)
}
