/*
 * Plays a GIF through the platform Movie decoder by redrawing it into one reused bitmap about
 * every 16 ms on the main looper. setBytes decodes new data and draws once. startAnimation records
 * a start time and begins the self-reposting nextFrame loop. stopAnimation ends that loop by
 * clearing running and removing the callback. Each draw takes the movie time from elapsed uptime
 * modulo the duration, so playback loops.
 */
package com.syvonix.lib.applet.gif.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Movie
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Decodes GIF data and, while started, hands each frame as a bitmap to its listener on the main
 * thread.
 */
@Suppress("DEPRECATION")
class GifAdapter {

    interface FrameListener {
        fun onFrameAvailable(bitmap: Bitmap)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: FrameListener? = null
    private var movie: Movie? = null
    /**
     * The listener receives this same bitmap on every frame, redrawn in place.
     */
    private var frame: Bitmap? = null
    private var startedAt = 0L
    private var running = false

    private val nextFrame = object : Runnable {
        override fun run() {
            // Stops a run that was already dequeued when stopAnimation cleared the flag.
            if (!running) return
            drawFrame()
            handler.postDelayed(this, FRAME_DELAY)
        }
    }

    fun setOnFrameAvailableListener(listener: FrameListener) {
        this.listener = listener
    }

    /** Takes new GIF data; the first frame is shown at once. */
    fun setBytes(data: ByteArray) {
        // setBytes leaves the animation stopped, so startAnimation must be called again to play
        // the new data.
        stopAnimation()
        movie = Movie.decodeByteArray(data, 0, data.size)
        // Dropped so drawFrame makes a bitmap sized for the new movie.
        frame = null
        drawFrame()
    }

    fun startAnimation() {
        // Does nothing while running or before any data is set.
        if (running || movie == null) return
        running = true
        startedAt = SystemClock.uptimeMillis()
        handler.post(nextFrame)
    }

    fun stopAnimation() {
        running = false
        handler.removeCallbacks(nextFrame)
    }

    fun getGifWidth(): Int = movie?.width() ?: 0

    fun getGifHeight(): Int = movie?.height() ?: 0

    /** Stops and lets go of the data and the frame. */
    fun clear() {
        stopAnimation()
        movie = null
        frame = null
    }

    private fun drawFrame() {
        val movie = movie ?: return
        // A null or zero-sized movie draws nothing and calls no listener.
        if (movie.width() <= 0 || movie.height() <= 0) return
        val bitmap = frame ?: Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888).also { frame = it }
        val duration = movie.duration()
        // With a 1000 ms duration and 2350 ms elapsed, the time is 350; a duration of 0 always
        // shows time 0.
        movie.setTime(if (duration > 0) ((SystemClock.uptimeMillis() - startedAt) % duration).toInt() else 0)
        // Cleared first, or transparent areas would keep the previous frame's pixels.
        bitmap.eraseColor(Color.TRANSPARENT)
        movie.draw(Canvas(bitmap), 0f, 0f)
        listener?.onFrameAvailable(bitmap)
    }

    companion object {
        private const val FRAME_DELAY = 16L
    }
}
