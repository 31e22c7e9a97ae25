/*
 * Hands out a new MediaPlayer-backed decoder on every call.
 */
package com.syvonix.lib.applet.media.video.server

/**
 * Makes the decoders the player service plays with.
 */
internal object FinMediaPlayerClient {

    fun getMediaPlayer(): AbsFinMediaPlayer = object : AbsFinMediaPlayer() {}
}
