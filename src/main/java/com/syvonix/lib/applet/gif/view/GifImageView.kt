/*
 * Shows a GIF by handing its bytes to a GifAdapter and setting each frame the adapter reports as
 * this ImageView's bitmap. Start, stop, the size queries and setGif all pass straight to the
 * adapter.
 */
package com.syvonix.lib.applet.gif.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

@SuppressLint("AppCompatCustomView")
class GifImageView(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs), GifDisplay {

    private val gifAdapter: GifAdapter by lazy { GifAdapter() }

    /**
     * Touching gifAdapter here builds it at construction despite the lazy delegate, so the frame
     * listener is in place before any bytes are set.
     */
    init {
        gifAdapter.setOnFrameAvailableListener(object : GifAdapter.FrameListener {
            override fun onFrameAvailable(bitmap: Bitmap) {
                setImageBitmap(bitmap)
            }
        })
    }

    override fun startAnimation() {
        gifAdapter.startAnimation()
    }

    override fun stopAnimation() {
        gifAdapter.stopAnimation()
    }

    override fun getGifHeight(): Int = gifAdapter.getGifHeight()

    override fun getGifWidth(): Int = gifAdapter.getGifWidth()

    override fun setGif(data: ByteArray) {
        gifAdapter.setBytes(data)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        gifAdapter.clear()
    }
}
