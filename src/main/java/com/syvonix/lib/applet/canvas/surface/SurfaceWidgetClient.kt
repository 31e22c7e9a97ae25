/*
 * Draws an embedded canvas widget onto a Surface that the embedded widget host supplies, and
 * reports the canvas to the page and to a shared canvas manager. The logical size comes from the
 * "position" object in the "data" parameter, and the physical size is that converted with
 * NumberUtils.toPx. onSurfaceCreated stores the surface, registers it and announces
 * "insertCanvas:ok". Each frame calls androidCanvas to lock the surface, then flush to post it.
 * onSurfaceDestroyed unregisters the widget and drops the surface.
 */
package com.syvonix.lib.applet.canvas.surface

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.context.WebCanvasContext2D
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

class SurfaceWidgetClient(
    private val pageCore: PageView,
    private val params: Map<String, String>,
    widget: IEmbeddedWidget,
) : IEmbeddedWidgetClient, CanvasView {

    /**
     * Non-null only between onSurfaceCreated and onSurfaceDestroyed; isReady and androidCanvas
     * depend on it.
     */
    private var surface: Surface? = null
    /**
     * Holds the canvas locked for the current frame; null means no frame is open.
     */
    private var canvas: Canvas? = null
    /**
     * Stays true until setLogicSize is called; while it is true, setPhysicalSize also recomputes
     * the logical size.
     */
    private var autoScale = true

    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    private val finCanvasManager by lazy {
        FinCanvasManager.getInstance(androidContext.toActivity<FinAppHomeActivity>())
    }

    /**
     * Width and height default to 0 when "position" or its fields are absent; it is built as
     * MutableSizeF so the size setters can cast it and mutate it in place.
     */
    override val logicSize: SizeF by lazy {
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        MutableSizeF(
            position.optDouble("width", 0.0).toFloat(),
            position.optDouble("height", 0.0).toFloat(),
        )
    }

    /**
     * Built as MutableSize so setPhysicalSize can update it in place after a rect change.
     */
    override val physicalSize: Size by lazy {
        MutableSize(
            NumberUtils.toPx(logicSize.width, androidContext),
            NumberUtils.toPx(logicSize.height, androidContext),
        )
    }

    override val canvasId: String by lazy {
        paramsJson.optString("canvasId")
    }

    override val canvasContext: WebCanvasContext2D by lazy {
        WebCanvasContext2D(this)
    }

    override val androidContext: Context
        get() {
            return pageCore.context
        }

    override val screenType: Int
        get() {
            return 0
        }

    override fun isReady(): Boolean {
        return surface?.isValid == true
    }

    override val androidCanvas: Canvas
        get() {
            // Drawing is only possible while a surface is held.
            val surface = surface ?: throw IllegalArgumentException("call androidCanvas before onSurfaceCreated or after onSurfaceDestroyed")
            // Locks only once per frame, so repeated reads return the same canvas until flush;
            // each new frame starts cleared to transparent and scaled by the densities.
            if (canvas == null) {
                canvas = surface.lockCanvas(null)
                canvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                canvas?.scale(densityX, densityY)
            }
            return canvas!!
        }

    override fun flush() {
        // Posts the frame if one was locked, then clears the field so the next androidCanvas read
        // locks a fresh canvas.
        canvas?.let { surface?.unlockCanvasAndPost(it) }
        canvas = null
    }

    override fun onRequestRedraw() {
    }

    /**
     * 嵌入的小部件大小发生改变时回调该方法
     */
    override fun onRectChanged(rect: Rect?) {
        rect?.let {
            val px = NumberUtils.toPx(it.width(), androidContext)
            val py = NumberUtils.toPx(it.height(), androidContext)
            // Resizes and notifies the context only when the converted size actually differs.
            if (px != physicalSize.width || py != physicalSize.height) {
                setPhysicalSize(px, py)
                canvasContext.onSizeChanged()
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(visibility: Boolean) {
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        finCanvasManager.addCanvas(this)
        // The page event is posted through the handler instead of being sent inline.
        AppHandler.get().post {
            pageCore.subscribeWebViewEvent(
                EmbeddedManager.getEventName(canvasId),
                JSONObject().put("errMsg", "insertCanvas:ok").toString()
            )
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        // Unregisters before clearing the surface.
        finCanvasManager.removeCanvas(this)
        this.surface = null
    }

    override fun onDestroy() {
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    fun isAutoScale(): Boolean {
        return autoScale
    }

    /**
     * 设置物理像素大小
     */
    fun setPhysicalSize(width: Int, height: Int) {
        // Densities are read before the resize; with width 300 and densityX 2, the logical width
        // becomes 150.
        val dx = densityX
        val dy = densityY

        (physicalSize as MutableSize).set(width, height)

        if (isAutoScale()) {
            // 只有当主动设置宽高后才停止自动缩放，否则按密度同步逻辑尺寸
            (logicSize as MutableSizeF).set(width / dx, height / dy)
        }
    }

    override fun setLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        // Stops auto scaling, so later physical resizes no longer overwrite this logical size.
        autoScale = false
    }
}
