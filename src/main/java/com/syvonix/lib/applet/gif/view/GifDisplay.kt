package com.syvonix.lib.applet.gif.view

/**
 * A view that plays GIF data: GifImageView, and the zoomable SubsamplingScaleGifImageView.
 */
interface GifDisplay {
    fun startAnimation()
    fun stopAnimation()
    fun getGifHeight(): Int
    fun getGifWidth(): Int
    fun setGif(data: ByteArray)
}
