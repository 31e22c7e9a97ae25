/*
 * A read-only view of a player that the page's event listeners get as the event source, with one
 * listener interface per event kind. PageSidePlayer implements it over the service player, so its
 * properties are live reads. Error listeners receive a message that may be null.
 */
package com.syvonix.lib.applet.media.video.player

/**
 * The page's side of one video player, as its event listeners read it.
 */
interface VideoPlayer {

    val playerId: String
    val currentPosition: Int
    val duration: Int
    val videoWidth: Int
    val videoHeight: Int

    interface OnStateChangedListener {
        fun onStateChanged(player: VideoPlayer, state: Int)
    }

    interface OnTimeUpdateListener {
        fun onTimeUpdate(player: VideoPlayer, position: Int, duration: Int)
    }

    interface OnBufferingUpdateListener {
        fun onBufferingUpdate(player: VideoPlayer, buffered: Int)
    }

    interface OnSeekCompleteListener {
        fun onSeekComplete(player: VideoPlayer)
    }

    interface OnErrorListener {
        fun onError(player: VideoPlayer, what: Int, extra: Int, errMsg: String?)
    }

    interface OnInfoListener {
        fun onInfo(player: VideoPlayer, what: Int, extra: Int)
    }
}
