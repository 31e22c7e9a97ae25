/*
 * Shows animated GIFs in a zoomable, pannable image view by letting a GifAdapter decode the bytes
 * and pushing each decoded frame bitmap into the view as its image. The GifDisplay calls (start,
 * stop, size, data) go straight to the adapter. Touch events are watched to spot short taps for an
 * optional listener, and every event is still passed on to the superclass so panning and zooming
 * keep working. The adapter is cleared when the view leaves the window.
 */
package com.syvonix.lib.applet.externallib.subscaleview

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.syvonix.lib.applet.gif.view.GifAdapter
import com.syvonix.lib.applet.gif.view.GifDisplay
import kotlin.math.abs

class SubsamplingScaleGifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SubsamplingScaleImageView(context, attrs), GifDisplay {

    /**
     * Created on first use, which happens in init when the frame listener is registered.
     */
    private val gifAdapter: GifAdapter by lazy { GifAdapter() }
    private val scaledTouchSlop: Float by lazy {
        ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    }

    private var onTapListener: OnTapListener? = null
    private var tapCandidate = false
    private var downX: Float = 0f
    private var downY: Float = 0f

    init {
        gifAdapter.setOnFrameAvailableListener(object : GifAdapter.FrameListener {
            override fun onFrameAvailable(bitmap: Bitmap) {
                // Each frame becomes a whole new image source for the view, replacing the frame
                // before it.
                setImage(ImageSource.bitmap(bitmap))
            }
        })
    }

    override fun startAnimation() {
        gifAdapter.startAnimation()
    }

    override fun stopAnimation() {
        gifAdapter.stopAnimation()
    }

    override fun getGifHeight(): Int {
        return gifAdapter.getGifHeight()
    }

    override fun getGifWidth(): Int {
        return gifAdapter.getGifWidth()
    }

    override fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    fun setOnTapListener(onTapListener: OnTapListener) {
        this.onTapListener = onTapListener
    }

    /**
     * A tap is a DOWN, then no move beyond the touch slop, then an UP less than 200 ms after the
     * DOWN; for example, with a slop of 8 px, DOWN at (10,10) then MOVE to (20,10) gives a
     * distance of 10, which is more than 8, so no tap fires.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Each DOWN resets the candidate flag, so a cancelled gesture never carries over
                // into the next one.
                tapCandidate = true
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                if (event.eventTime - event.downTime < 200L && tapCandidate) {
                    onTapListener?.onTap()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (abs(event.x - downX) > scaledTouchSlop
                    || abs(event.y - downY) > scaledTouchSlop
                ) {
                    tapCandidate = false
                }
            }
        }
        // Events are always forwarded, so tap detection never consumes the gesture and the
        // superclass decides the return value.
        return super.onTouchEvent(event)
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Runs after the superclass has detached, so the adapter's resources are released when the
        // view is no longer on screen.
        gifAdapter.clear()
    }

    interface OnTapListener {
        fun onTap()
    }
}
