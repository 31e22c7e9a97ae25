/*
 * A player listener subtype that is called when playback reaches the end.
 */
package com.syvonix.lib.applet.media.video

/** Hears that playback reached the end. */
abstract class CompletionListener : PlayerListener() {
    abstract fun onCompletion(player: VideoPlayer)
}
