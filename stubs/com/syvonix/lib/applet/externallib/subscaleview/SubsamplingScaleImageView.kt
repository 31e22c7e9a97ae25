// Stand-in for the repackaged subsampling-scale-image-view (an AAR no registry serves under this
// package): a view that draws the image it was given, scaled to fit and centred, without tiling
// or zoom gestures.
package com.syvonix.lib.applet.externallib.subscaleview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

open class SubsamplingScaleImageView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var source: ImageSource? = null
    private val matrix = Matrix()

    fun setImage(imageSource: ImageSource) {
        source = imageSource
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bitmap = source?.bitmap ?: return
        matrix.setRectToRect(
            RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        canvas.drawBitmap(bitmap, matrix, null)
    }
}
