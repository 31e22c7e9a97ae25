/*
 * PlayerListener subtype registered through setOnSeekCompleteListener to hear when seeks finish.
 */
package com.syvonix.lib.applet.media.video

/** Hears that a seek is done. */
abstract class SeekCompleteListener : PlayerListener() {
    abstract fun onSeekComplete(player: VideoPlayer)
}
