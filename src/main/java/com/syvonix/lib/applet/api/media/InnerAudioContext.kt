/*
 * Wraps one MediaPlayer through its life. prepare builds a player and prepares it asynchronously.
 * play and seek act at once on a prepared player; otherwise they leave a flag and a start time
 * that the prepared listener applies. stop releases the player, so the next play or source update
 * builds another. The end of playback, by completion or by the duration timer on the shared main
 * Handler, goes through end to the listener.
 */
package com.syvonix.lib.applet.api.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog

/**
 * One audio of the applet, played by a [MediaPlayer] from a local path or a network URL. A stop
 * releases the player; the next source update prepares a new one. [duration], when given, ends
 * playback after that many milliseconds.
 */
internal class InnerAudioContext(
    private val handler: InnerAudioModule?,
    private val activity: FinAppHomeActivity,
    val id: String,
    private var src: String,
    private var startTime: Double,
    private var obeyMuteSwitch: Boolean,
    private var autoplay: Boolean,
    private var loop: Boolean,
    private var volume: Float,
    private var playbackRate: Float,
    private var duration: Long?,
    private val onEndedListener: OnEndedListener?
) {

    /** Told when the audio has played to its end. */
    interface OnEndedListener {
        fun onEnded()
    }

    private var player: MediaPlayer? = null
    private var prepared = false
    private var playWhenPrepared = false

    private val endRunnable = Runnable { end() }

    init {
        if (src.isNotEmpty()) {
            prepare()
        }
    }

    val isPlaying: Boolean
        get() = prepared && player?.isPlaying == true

    fun play() {
        val player = player
        // With no player (after stop, or with an empty source), the request is remembered and
        // prepare runs; its listener then plays.
        if (player == null) {
            playWhenPrepared = true
            if (src.isNotEmpty()) prepare()
            return
        }
        if (!prepared) {
            playWhenPrepared = true
            return
        }
        // Focus is requested only when the module says not to mix. With no module, the comparison
        // with false fails and no focus is requested.
        if (handler?.isMixWithOther() == false) {
            (activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
        player.start()
        duration?.let {
            // Removing first keeps a single timer however often play is called. With duration
            // 30000 and position 12000, playback ends after 18000 ms; past the duration it ends at
            // once.
            BaseApi.HANDLER.removeCallbacks(endRunnable)
            BaseApi.HANDLER.postDelayed(endRunnable, (it - player.currentPosition).coerceAtLeast(0))
        }
    }

    /** Pauses playback; [fromApi] tells a pause the applet asked for from one of the page's lifecycle. */
    fun pause(fromApi: Boolean) {
        FLog.d(TAG, "pause $id fromApi=$fromApi")
        // Cleared so that a preparation still running does not start playback after this pause.
        playWhenPrepared = false
        BaseApi.HANDLER.removeCallbacks(endRunnable)
        if (isPlaying) {
            player?.pause()
        }
    }

    fun stop() {
        playWhenPrepared = false
        BaseApi.HANDLER.removeCallbacks(endRunnable)
        player?.let {
            // stop is called only on a prepared player, while release works in any state. The
            // reference is dropped so that play prepares anew.
            if (prepared) it.stop()
            it.release()
        }
        player = null
        prepared = false
    }

    /** Moves to [position] seconds; [play] starts playback there. */
    fun seek(fromApi: Boolean, position: Double, play: Boolean) {
        FLog.d(TAG, "seek $id fromApi=$fromApi to $position")
        if (prepared) {
            player?.seekTo((position * 1000).toInt())
            if (play && !isPlaying) play()
        } else {
            // Kept for the prepared listener, which seeks here once the player is ready.
            startTime = position
        }
    }

    /**
     * Takes the settings of a play call: a new [src] is prepared from [startTime]; [autoplay]
     * plays once ready.
     */
    fun updateSource(
        src: String,
        autoplay: Boolean,
        loop: Boolean,
        startTime: Double,
        obeyMuteSwitch: Boolean,
        volume: Float,
        playbackRate: Float,
        duration: Long?
    ) {
        this.autoplay = autoplay
        this.loop = loop
        this.obeyMuteSwitch = obeyMuteSwitch
        this.volume = volume
        this.playbackRate = playbackRate
        this.duration = duration
        // A new source or a released player restarts from scratch with the new startTime, and
        // prepare folds autoplay into playWhenPrepared. Otherwise startTime is ignored and the
        // settings apply to the running player.
        if (src != this.src || player == null) {
            stop()
            this.src = src
            this.startTime = startTime
            if (src.isNotEmpty()) prepare()
            return
        }
        applySettings()
        if (autoplay) play()
    }

    private fun prepare() {
        // The OR keeps a play request made before this preparation.
        playWhenPrepared = playWhenPrepared || autoplay
        val player = MediaPlayer()
        // Stored before setup, so that stop in the catch or in the error listener releases this
        // player.
        this.player = player
        try {
            // With the speaker off, the audio is routed as voice communication; with no module, it
            // plays as media.
            val usage = if (handler?.isSpeakerOn() == false) {
                AudioAttributes.USAGE_VOICE_COMMUNICATION
            } else {
                AudioAttributes.USAGE_MEDIA
            }
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(usage).build())
            player.setDataSource(src)
            player.setOnPreparedListener {
                prepared = true
                applySettings()
                // Only a positive start time seeks, converted to milliseconds (2.5 s becomes
                // 2500), before play may start.
                if (startTime > 0) it.seekTo((startTime * 1000).toInt())
                if (playWhenPrepared) play()
            }
            // A looping player restarts by itself, so only a non-looping one ends here.
            player.setOnCompletionListener { if (!loop) end() }
            player.setOnErrorListener { _, what, extra ->
                FLog.e(TAG, "play $id error $what/$extra")
                stop()
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            FLog.e(TAG, "prepare $id failed", e)
            stop()
        }
    }

    private fun applySettings() {
        val player = player ?: return
        player.isLooping = loop
        player.setVolume(volume, volume)
        if (playbackRate != 1f) {
            player.playbackParams = player.playbackParams.setSpeed(playbackRate)
        }
    }

    private fun end() {
        BaseApi.HANDLER.removeCallbacks(endRunnable)
        // Shared by the duration timer and completion. Pausing instead of stopping keeps the
        // player ready to play again.
        if (isPlaying) player?.pause()
        onEndedListener?.onEnded()
    }

    companion object {
        private const val TAG = "InnerAudioContext"
    }
}
