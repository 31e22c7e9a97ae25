package com.syvonix.lib.applet.page.embedded

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.density
import com.syvonix.lib.applet.page.PageView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * Client that draws its widget directly on the Surface given by the embedded widget. Subclasses
 * paint in onDraw and handle touches in handleTouch on the main looper.
 */
abstract class SurfaceWidgetClient(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : AbsEmbeddedWidgetClient(pageCore, params, widget) {

    abstract fun handleTouch(event: MotionEvent): Boolean

    abstract fun onDraw(canvas: Canvas, surface: Surface?)

    val activity: FinAppHomeActivity = pageCore.activity
    val embeddedManager get() = pageCore.embeddedManager
    val density by lazy {
        activity.density
    }
    // Kept apart so onDestroy can tell whether the handler was ever created
    private val handlerDelegate = lazy {
        Handler(Looper.getMainLooper())
    }
    val handler by handlerDelegate

    private var surface: Surface? = null

    override fun onDestroy() {
        super.onDestroy()
        // Checking isInitialized avoids creating a Handler only to clear it.
        if (handlerDelegate.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // The surface is kept until it is destroyed. While it is null, drawClient and lockCanvas
        // draw nothing.
        this.surface = surface
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        this.surface = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        // Coordinates are divided by density, converting pixels to dp; e.g. x=300 at density 3
        // becomes 100.
        val scaledEvent = scaleEvent(event)
        // handleTouch runs later on the main looper. Its result is ignored and the event is never
        // consumed. The scaled copy is recycled once handled.
        handler.post {
            handleTouch(scaledEvent)
            scaledEvent.recycle()
        }
        return false
    }

    /**
     * @param surface Surface to draw on, the current surface when null
     * @return Boolean 是否draw成功
     */
    fun drawClient(surface: Surface? = null): Boolean {
        // A surface passed in takes precedence over the stored one.
        val usedSurface = run {
            when (surface != null) {
                true -> surface
                else -> this.surface
            }
        } ?: return false
        if (usedSurface.isValid) {
            val canvas = try {
                usedSurface.lockCanvas(null)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            canvas?.let {
                onDraw(it, usedSurface)
                // The surface can become invalid during onDraw, so it is checked again before
                // unlocking. The method still returns true once a canvas was drawn.
                if (usedSurface.isValid) {
                    try {
                        usedSurface.unlockCanvasAndPost(it)
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                }
                return true
            }
        }
        return false
    }

    /**
     * Counterpart to lockCanvas for drawing outside drawClient. Both work only on the stored
     * surface.
     */
    fun unlockAndPost(canvas: Canvas?) {
        canvas ?: return
        surface?.let {
            if (it.isValid) {
                try {
                    it.unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun lockCanvas(): Canvas? {
        surface?.let {
            if (it.isValid) {
                try {
                    return it.lockCanvas(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return null
    }

    /**
     * The copy keeps the timing, action and metadata but carries the first pointer only.
     */
    fun scaleEvent(event: MotionEvent): MotionEvent {
        val x = event.x / density
        val y = event.y / density
        return MotionEvent.obtain(
            event.downTime,
            event.eventTime,
            event.action,
            x,
            y,
            event.pressure,
            event.size,
            event.metaState,
            event.xPrecision,
            event.yPrecision,
            event.deviceId,
            event.edgeFlags
        )
    }
}
