/*
 * Base client for a widget embedded in the page: most lifecycle and surface callbacks only log,
 * rect changes are ignored and touches are never consumed. Subclasses supply viewId; on destroy,
 * when it is non-null, an event naming that id is posted to the PageView and sent through
 * subscribeWebViewEvent.
 */
package com.syvonix.lib.applet.page.embedded

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

abstract class AbsEmbeddedWidgetClient(
    val pageCore: PageView,
    val params: Map<String, String>,
    widget: IEmbeddedWidget
): IEmbeddedWidgetClient {

    /**
     * Null means onDestroy sends no event to the page.
     */
    abstract val viewId: String?

    override fun onActive() {
        FLog.d(TAG, "onActive")
    }

    override fun onDeactive() {
        FLog.d(TAG, "onDeactive")
    }

    override fun onDestroy() {
        FLog.d(TAG, "onDestroy")
        val viewId = viewId
        if (viewId != null) {
            // post runs the send later on the view's message queue rather than inside the destroy
            // callback. For viewId "v1" the event is "onTongcengWidgetDestroy_v1" with data
            // {"viewId":"v1"}.
            pageCore.post(Runnable {
                pageCore.subscribeWebViewEvent("onTongcengWidgetDestroy_$viewId", JSONObject().put("viewId" , viewId).toString())
            })
        }
    }

    override fun onRequestRedraw() {
        FLog.d(TAG, "onRequestRedraw")
    }

    override fun onSurfaceCreated(surface: Surface?) {
        FLog.d(TAG, "onSurfaceCreated surface: $surface")
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        FLog.d(TAG, "onSurfaceDestroyed surface: $surface")
    }

    override fun onRectChanged(rect: Rect?) {
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returning false tells the widget host the touch was not consumed; subclasses override
        // this to handle touches.
        return false
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        FLog.d(TAG, "onVisibilityChanged isVisible: $isVisible")
    }

    companion object {
        private const val TAG = "AbsEmbeddedWC"
    }
}
