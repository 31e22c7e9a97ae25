/*
 * Declares the contract of the service-side player that a PlayerContext holds. It covers identity
 * by page id and player id, source and prepare calls, transport controls, muting, looping, speed,
 * volume, background playback and the surface frames go to. Events come back through one setter
 * per event kind, each taking a PlayerListener subtype. PageSidePlayer registers on these setters
 * to pass events on to the page. The page-facing interface with the same simple name lives in the
 * player package and is a separate type.
 */
package com.syvonix.lib.applet.media.video

import android.view.Surface

/**
 * The player service's side of one video player: source, playback, settings, background playback
 * and the listener lists the page's players register on.
 */
interface VideoPlayer {

    /** The base every player implementation extends. */
    abstract class Base : VideoPlayer

    fun getPageId(): Int
    fun getPlayerId(): String
    fun setup(playerEnv: PlayerEnv?)
    fun setDataSource(source: String?)
    fun setOnStateChangeCallback(callback: StateChangeCallback)
    fun setOnPositionChangeCallback(callback: PositionChangeCallback)
    fun setOnPreparedListener(listener: PreparedListener)
    fun setOnInfoListener(listener: InfoListener)
    fun setOnBufferingUpdateListener(listener: BufferingUpdateListener)
    fun setOnSeekCompleteListener(listener: SeekCompleteListener)
    fun setOnErrorListener(listener: ErrorListener)
    fun setOnCompletionListener(listener: CompletionListener)
    fun setOnBackgroundPlaybackListener(listener: BackgroundPlaybackListener)
    fun setPlaybackInfo(title: String?, coverUrl: String?, userSetDuration: Int)
    fun prepareAsyncWithCallback(callback: PreparedCallback?)
    fun prepareAsync()
    fun prepare()
    fun start()
    fun pause()
    fun stop()
    fun release()
    fun reset()
    fun seekTo(timeMs: Int)
    fun setMuted(muted: Boolean)
    fun isMuted(): Boolean
    fun isPaused(): Boolean
    fun isInBackgroundPlayback(): Boolean
    fun startBackgroundPlayback()
    fun stopBackgroundPlayback(surface: Surface?)
    fun setSurface(surface: Surface?)
    fun setVolume(leftVolume: Float, rightVolume: Float)
    fun getTag(): String
    fun getState(): Int
    fun getVideoWidth(): Int
    fun getVideoHeight(): Int
    fun getCurrentPosition(): Int
    fun getDuration(): Int
    fun isPlaying(): Boolean
    fun setLooping(looping: Boolean)
    fun isLooping(): Boolean
    fun setPlaybackSpeed(speed: Float)
    fun getPlaybackSpeed(): Float
    fun onVideoViewPause()
    fun onVideoViewResume()
}
