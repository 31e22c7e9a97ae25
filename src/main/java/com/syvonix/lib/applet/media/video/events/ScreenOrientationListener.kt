/*
 * Turns raw sensor degrees into three buckets and calls onRotationChanged only when the bucket
 * differs from the last one stored. The starting bucket comes from the Activity's current
 * orientation; for any other context it stays -1, which matches no bucket, so the first known
 * reading always fires.
 */
package com.syvonix.lib.applet.media.video.events

import android.app.Activity
import android.content.Context
import android.view.OrientationEventListener
import com.syvonix.lib.applet.externallib.easyphotos.cameralibrary.util.OrientationUtil

/**
 * 获取屏幕方向角度 的监听者
 *
 * @suppress 内部类，不对外提供
 */
internal abstract class ScreenOrientationListener(context: Context) :
    OrientationEventListener(context) {

    private var lastOrientation: Int = -1

    init {
        initFromContext(context)
    }

    private fun initFromContext(context: Context) {
        if (context is Activity) {
            lastOrientation = OrientationUtil.getOrientationDegrees(context).quantizeAngle()
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        // Unknown readings are dropped before bucketing, so they neither fire nor change the
        // stored bucket.
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        val angle = orientation.quantizeAngle()
        if (lastOrientation != angle) {
            onRotationChanged(angle)
            lastOrientation = angle
        }
    }

    /**
     * 当角度有变化时触发
     * @param angle 角度
     */
    abstract fun onRotationChanged(angle: Int)


    /**
     * 将角度归为 0、-90、90 三档
     */
    private fun Int.quantizeAngle(): Int {
        // Example: 30 and 330 give 0, 100 gives -90, and 200 gives 90.
        return if (this in 0..45 || this >= 315) 0 else if (this < 180 || this >= 315) -90 else 90
    }
}
