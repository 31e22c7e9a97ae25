/*
 * Plays one sound loaded into a single SoundPool, at a volume kept between 0 and 1. Each load
 * replaces the sound id that play uses.
 */
package com.syvonix.lib.applet.externallib.wheel.audio

import android.content.Context
import android.media.SoundPool

class SoundPlayer private constructor() {
    /**
     * Starts at 0, so play is silent until setVolume is called.
     */
    private var volume: Float = 0f
    private val soundPool: SoundPool = SoundPool.Builder().build()

    private var soundId: Int = 0

    companion object {
        // One player for every access, so a sound loaded through it plays through it later.
        val instance: SoundPlayer by lazy { SoundPlayer() }
    }

    fun getVolume(): Float {
        return volume
    }

    fun play() {
        // Skips playing while soundId is still 0, its value before any load.
        if (soundId != 0) {
            soundPool.play(soundId, volume, volume, 1, 0, 1f)
        }
    }

    fun setVolume(volume: Float) {
        // Clamps the value, so 1.5 becomes 1 and -0.2 becomes 0.
        this.volume = Math.max(0f, Math.min(1f, volume))
    }

    fun load(context: Context, resId: Int) {
        soundId = soundPool.load(context, resId, 1)
    }

    fun release() {
        soundPool.release()
    }
}
