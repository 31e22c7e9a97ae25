/*
 * PlayerListener subtype that a VideoPlayer's setOnPreparedListener registers for prepare
 * completion.
 */
package com.syvonix.lib.applet.media.video

/** Hears that a player is prepared. */
abstract class PreparedListener : PlayerListener() {
    abstract fun onPrepared(player: VideoPlayer)
}
