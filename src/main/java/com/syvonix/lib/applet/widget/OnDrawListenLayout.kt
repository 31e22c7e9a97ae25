/*
 * A FrameLayout that hands its canvas to one registered listener after its children have drawn;
 * passing null to the setter stops the callbacks.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.widget.FrameLayout

class OnDrawListenLayout : FrameLayout {
    interface OnDrawListener {
        fun onDraw(canvas: Canvas)
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private var onDrawListener : OnDrawListener? = null

    fun setOnDrawListener(onDrawListener: OnDrawListener?) {
        this.onDrawListener = onDrawListener
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children draw first, so whatever the listener draws lands on top of them.
        super.dispatchDraw(canvas)
        onDrawListener?.onDraw(canvas)
    }

}
