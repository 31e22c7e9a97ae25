/*
 * Bridges a same-layer embedded widget to a live-pusher view. On construction it parses the
 * widget's "data" parameter into ShowNativeViewParams, publishes it to the page as a
 * "showLivePusher" event, and then looks up the matching view by nativeViewId. Surface callbacks
 * from the widget store the surface and pass it to that view, and every pass runs on the
 * activity's UI thread. A surface is applied only once both the renderer view and the surface are
 * known, so whichever of the two arrives second triggers setSurface.
 */
package com.syvonix.lib.applet.page.embedded.video

import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.AbsEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class LivePusherEmbeddedClient(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : AbsEmbeddedWidgetClient(pageCore, params, widget) {

    
    /**
     * Stays null when "data" is missing, blank or fails to parse, so such a client reports no view
     * id.
     */
    override val viewId: String?
        get() = viewParams?.nativeViewId

    private var viewParams: ShowNativeViewParams? = null
    private var rendererView: IRendererView? = null
    private var surface: Surface? = null

    /**
     * Resolved on first use, which happens inside the UI-thread block of initLivePusher.
     */
    private val livePusherContainer by lazy {
        pageCore.livePusherContainer
    }

    init {
        initLivePusher()
    }

    private fun initLivePusher() {
        FLog.d(TAG, "initLivePusher   params=$params ")

        // 解析
        val paramsData = params["data"]

        if (paramsData.isNullOrBlank()) {
            return
        }
        // 解析失败 即为 无效数据
        viewParams = try {
            gSon.fromJson(paramsData, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // Set before serialization so the published event carries the same-layer flag.
        viewParams?.sameLayer = true
        pageCore.activity.runOnUiThread {
            pageCore.publishEvent(
                "showLivePusher",
                gSon.toJson(viewParams)
            )

            viewParams?.let { params ->
                val view = livePusherContainer.livePusherViews[params.nativeViewId]

                // Only a view implementing IRendererView can receive the surface. Without one, the
                // client keeps running and later surface callbacks have no effect.
                if (view != null && view is IRendererView) {
                    rendererView = view
                    applySurface(false)
                } else {
                    FLog.e(TAG, "live-pusher  view no implement IRendererView .")
                }
            }
        }
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        FLog.d(TAG, "onRectChanged  rectWidth=${rect?.width()} ;rectHeight=${rect?.height()}")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // A null surface is ignored, and any surface stored earlier is kept.
        surface ?: return
        this.surface = surface
        pageCore.activity.runOnUiThread { applySurface(false) }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        surface ?: return
        pageCore.activity.runOnUiThread { applySurface(true) }
    }

    /**
     * Does nothing unless both rendererView and surface are set. With destroy=true it passes the
     * stored surface field, not the callback argument, to destroySurface.
     */
    private fun applySurface(destroy: Boolean) {
        val rendererView = rendererView ?: return
        val surface = surface ?: return
        if (destroy) {
            rendererView.destroySurface(surface)
        } else {
            rendererView.setSurface(surface)
        }
    }

    companion object {
        private const val TAG = "LivePusherEmbeddedClient"
    }
}
