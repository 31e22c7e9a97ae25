/*
 * A FrameLayout that watches configuration updates and reports each real orientation change to one
 * optional listener. Every constructor seeds the stored orientation from the context's resources,
 * so later updates are compared against the orientation at creation.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 监听配置改变的Layout
 */
class OrientationListenLayout : FrameLayout {
    /**
     * The last orientation seen, set by each constructor before any configuration change can
     * arrive.
     */
    private var currentOrientation: Int = 0

    constructor(context: Context) : super(context) {
        currentOrientation = context.resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        currentOrientation = context.resources.configuration.orientation
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        currentOrientation = context.resources.configuration.orientation
    }

    fun interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var orientationListener: OnOrientationChangedListener? = null

    fun setOnOrientationChangedListener(listener: OnOrientationChangedListener?) {
        orientationListener = listener
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val newOrientation = newConfig.orientation
        // Configuration changes that keep the same orientation are ignored, so the listener fires
        // only on a real change, e.g. portrait to landscape, and not twice for the same value.
        if (currentOrientation != newOrientation) {
            currentOrientation = newOrientation
            orientationListener?.onOrientationChanged(newOrientation)
        }
    }

}
