/*
 * Describes a drawing surface that pairs an Android Canvas and Context with a CanvasContext, an id
 * and a screen type. It also holds a logical size, set through setLogicSize, and a physical size.
 * Their ratio gives a density on each axis that maps logical units to physical ones.
 */
package com.syvonix.lib.applet.canvas.api

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.context.CanvasContext
import com.syvonix.lib.applet.utils.LogicSize
import com.syvonix.lib.applet.utils.PhysicalSize

interface CanvasView {

    /**
     * 使用android原生方式绘制
     */
    val androidCanvas: Canvas?

    val androidContext: Context

    val canvasContext: CanvasContext

    val canvasId: String

    /**
     * 密度
     */
    val densityX: Float
        get() = physicalSize.width / logicSize.width

    /**
     * Same ratio as densityX: a physical height of 1920 over a logic height of 640 gives 3.0. A
     * logic height of 0 gives an infinite or NaN float, not an exception.
     */
    val densityY: Float
        get() = physicalSize.height / logicSize.height

    /**
     * 画布逻辑尺寸
     */
    val logicSize: LogicSize

    /**
     * 画布实际尺寸
     */
    val physicalSize: PhysicalSize

    /**
     * Screen.TYPE_*
     */
    val screenType: Int

    fun isReady(): Boolean

    /**
     * 刷新画布
     */
    fun flush()

    /**
     * 设置画布尺寸
     * @param width
     * @param height
     */
    fun setLogicSize(width: Float, height: Float)

    object Holder {

    }
}
