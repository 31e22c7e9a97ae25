/*
 * Wraps one android MediaPlayer, made together with the wrapper, exposing its state as properties
 * and forwarding each control call one to one. setPlayerListener installs a lambda for every
 * MediaPlayer event that re-sends it to a single PlayerListener, with this wrapper as the source.
 * A second call therefore replaces all of them. The usual MediaPlayer order applies: set the
 * source, prepare, then start. Calls out of order make the framework throw IllegalStateException.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.view.Surface

/**
 * The decoder a MediaPlayerProxy drives: android's MediaPlayer, with its events sent to one
 * PlayerListener.
 */
abstract class AbsFinMediaPlayer {

    /** The events of a player. */
    interface PlayerListener {
        fun onPrepared(mp: AbsFinMediaPlayer)
        fun onInfo(mp: AbsFinMediaPlayer, what: Int, extra: Int): Boolean
        fun onBufferingUpdate(mp: AbsFinMediaPlayer, percent: Int)
        fun onVideoSizeChanged(width: Int, height: Int)
        fun onSeekComplete(mp: AbsFinMediaPlayer)
        fun onCompletion(mp: AbsFinMediaPlayer)
        fun onError(mp: AbsFinMediaPlayer, what: Int, extra: Int, detailMsg: String?): Boolean
    }

    /**
     * Created with the wrapper and never replaced, so every call reaches the same MediaPlayer.
     */
    private val player = MediaPlayer()

    open val tag: String? = "MediaPlayer"

    val videoWidth: Int get() = player.videoWidth
    val videoHeight: Int get() = player.videoHeight
    val currentPosition: Int get() = player.currentPosition
    val duration: Int get() = player.duration
    val isPlaying: Boolean get() = player.isPlaying
    val isLooping: Boolean get() = player.isLooping

    /**
     * The params are applied before the field is stored. If the player throws, the stored speed
     * keeps its old value. PlaybackParams needs API 23 or later.
     */
    var speed: Float = 1f
        set(value) {
            player.playbackParams = PlaybackParams().setSpeed(value)
            field = value
        }

    fun setPlayerListener(listener: PlayerListener) {
        player.setOnPreparedListener { listener.onPrepared(this) }
        // The listener's Boolean is returned to MediaPlayer as whether the info was handled.
        player.setOnInfoListener { _, what, extra -> listener.onInfo(this, what, extra) }
        player.setOnBufferingUpdateListener { _, percent -> listener.onBufferingUpdate(this, percent) }
        player.setOnVideoSizeChangedListener { _, width, height -> listener.onVideoSizeChanged(width, height) }
        player.setOnSeekCompleteListener { listener.onSeekComplete(this) }
        player.setOnCompletionListener { listener.onCompletion(this) }
        // The detail message is always null here. Per MediaPlayer, a false answer is followed by
        // the completion callback.
        player.setOnErrorListener { _, what, extra -> listener.onError(this, what, extra, null) }
    }

    /**
     * The path is parsed as a uri, so both file paths and scheme urls go through the same
     * MediaPlayer call.
     */
    fun setDataSource(context: Context, path: String?) = player.setDataSource(context, Uri.parse(path))
    fun setAudioAttributes(attributes: AudioAttributes) = player.setAudioAttributes(attributes)
    @Suppress("DEPRECATION")
    fun setAudioStreamType(streamType: Int) = player.setAudioStreamType(streamType)
    fun prepareAsync() = player.prepareAsync()
    fun prepare() = player.prepare()
    fun start() = player.start()
    fun pause() = player.pause()
    fun stop() = player.stop()
    fun release() = player.release()
    fun reset() = player.reset()
    /**
     * The Long is narrowed to Int, so values beyond Int.MAX_VALUE milliseconds wrap.
     */
    fun seekTo(timeMs: Long) = player.seekTo(timeMs.toInt())
    fun setVolume(leftVolume: Float, rightVolume: Float) = player.setVolume(leftVolume, rightVolume)
    fun setSurface(surface: Surface?) = player.setSurface(surface)
    fun setLooping(looping: Boolean) {
        player.isLooping = looping
    }
}
