/*
 * Adds, moves and removes the canvas child views of a page, using JSON requests parsed with Gson
 * into CanvasParams, and answers the page through PageView's callback handler on success. initWith
 * must be called before any request, because pageCore is lateinit. Each insert records whether the
 * new on-screen canvas is in use. That single flag later decides whether remove and update find
 * the view through FinCanvasManager or by tag with CanvasManager. Null or unparsable JSON, a
 * missing or empty canvasId on remove and update, and a view that cannot be found all end the
 * request without a callback.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.modules.ext.toPx
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.widget.BaseFrameLayout
import com.google.gson.Gson

/**
 * Layout that hosts the canvas views of a page.
 */
internal class CanvasLayout(context: Context) : BaseFrameLayout(context) {

    companion object {
        private const val TAG = "CanvasLayout"
    }

    private val gson = Gson()
    private lateinit var pageCore: PageView
    /**
     * Created lazily from the hosting activity, so it is obtained only when a new-style canvas is
     * first looked up.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getInstance(context.toActivity<FinAppHomeActivity>())
    }
    /**
     * Shared by all canvases in this layout and overwritten by each insertCanvas, so the last
     * insert decides the lookup path for every later remove and update.
     */
    private var isNewCanvasSupportedByFramework: Boolean = false

    fun initWith(pageCore: PageView) {
        this.pageCore = pageCore
    }

    fun insertCanvas(jsonParams: String?, callbackId: String?) {

        FLog.d(TAG, "insertCanvas params=$jsonParams")

        if (null != jsonParams) {

            val canvasParams = try {
                gson.fromJson(jsonParams, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }

            isNewCanvasSupportedByFramework = canvasParams.isNewCanvasSupported

            val type = canvasParams.type
            val rect = canvasParams.position
            // A new-style canvas is an OnscreenCanvas2D view. Otherwise CanvasManager creates the
            // view for the requested type. Both paths expect canvasId to be present.
            val canvasView: View = if (isNewCanvasSupportedByFramework) {
                OnscreenCanvas2D(context, canvasParams.canvasId!!)
            } else {
                CanvasManager.obtain(context.toActivity<FinAppHomeActivity>())
                    .createCanvas(canvasParams.canvasId!!, type)
            }

            // Each value is converted with toPx, and a missing one becomes 0. A request with a
            // width but no height therefore yields a zero-height canvas.
            val width = rect.width?.toPx(context).orZero()
            val height = rect.height?.toPx(context).orZero()
            val left = rect.left?.toPx(context).orZero()
            val top = rect.top?.toPx(context).orZero()

            //canvas 承载在 frame layout 上
            val layoutParams = FrameLayout.LayoutParams(width, height).apply {
                this.leftMargin = left
                this.topMargin = top
            }
            addView(canvasView, layoutParams)
            // The success callback is sent only after the view has been added.
            pageCore.invokeCallbackHandler(callbackId, apiOkString("insertCanvas"))
        }

    }

    fun removeCanvas(jsonParams: String?, callbackId: String?) {
        if (null != jsonParams) {

            val canvasParams = try {
                gson.fromJson(jsonParams, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }

            //字符串类型的 canvasId
            val canvasLabel = canvasParams.canvasId ?: return
            if (canvasLabel.isEmpty()) {
                return
            }

            // On the new-style path, the manager's canvas is used only if it is a View. Anything
            // else yields null.
            val canvasView: View? = if (isNewCanvasSupportedByFramework) {
                finCanvasManager.getCanvas(canvasLabel) as? View
            } else {
                //移除子 view
                val view = findViewWithTag<View>(canvasLabel)
                //释放
                CanvasManager.obtain(context.toActivity<FinAppHomeActivity>()).destroyCanvas(canvasLabel)
                // The canvas is destroyed in CanvasManager even when no child carries that tag.
                // The view found before destruction is the one returned for removal.
                view
            }

            // When no matching view exists, nothing is removed and no callback is sent.
            if (canvasView != null) {
                removeView(canvasView)
                pageCore.invokeCallbackHandler(callbackId, apiOkString("removeCanvas"))
            }
        }
    }

    fun updateCanvas(jsonParams: String?, callbackId: String?) {
        FLog.d(TAG, "updateCanvas params=$jsonParams")

        if (null != jsonParams) {

            val canvasParams = try {
                gson.fromJson(jsonParams, CanvasParams::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                return
            }

            //字符串类型的 canvasId
            val canvasLabel = canvasParams.canvasId ?: return
            if (canvasLabel.isEmpty()) {
                return
            }

            val canvasView: View? = if (isNewCanvasSupportedByFramework) {
                finCanvasManager.getCanvas(canvasLabel) as? View
            } else {
                val view = findViewWithTag<View>(canvasLabel)
                view
            }

            if (canvasView != null) {
                val rect = canvasParams.position
                // The existing FrameLayout params are edited in place, and every field is
                // rewritten from the request. Missing fields become 0, so partial updates also
                // reset the omitted size or margin.
                val params = canvasView.layoutParams as FrameLayout.LayoutParams

                params.width = rect.width?.toPx(context).orZero()
                params.height = rect.height?.toPx(context).orZero()
                params.leftMargin = rect.left?.toPx(context).orZero()
                params.topMargin = rect.top?.toPx(context).orZero()

                // Changing the params object alone does not lay the view out again, so
                // requestLayout applies the new size and margins.
                canvasView.requestLayout()
                pageCore.invokeCallbackHandler(callbackId, apiOkString("updateCanvas"))
            }
        }
    }
}
