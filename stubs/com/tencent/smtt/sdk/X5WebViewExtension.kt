// Stand-in for the X5 web engine's web-view extension: the part that draws a page's embedded tags in
// the same layer as the page. No X5 renderer ships with this build, so a run or test asks it to lay
// out a tag ([embed]) as the engine does when a page shows one: the factory registered for the tag
// makes its client, which gets a surface of the tag's size and the tag's rect; touches on the tag go
// to the client ([EmbeddedWidget.touch]), and when the tag goes ([EmbeddedWidget.remove]) its surface
// and its client are destroyed.
package com.tencent.smtt.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClientFactory
import java.util.WeakHashMap

class X5WebViewExtension private constructor(private val view: View) {

    private val factories = HashMap<String, IEmbeddedWidgetClientFactory>()

    /** From now on the engine asks [factory] for a client for each of [tags] it lays out. */
    fun registerEmbeddedWidget(tags: Array<String>, factory: IEmbeddedWidgetClientFactory): Boolean {
        tags.forEach { factories[it] = factory }
        return true
    }

    /**
     * Lays out [tag] with [attributes] at [rect], in the page's CSS pixels; null when no factory
     * gives it a client.
     */
    fun embed(tag: String, attributes: Map<String, String>, rect: Rect): EmbeddedWidget? {
        val widget = EmbeddedWidget(rect, view.resources.displayMetrics.density)
        widget.client = factories[tag]?.createWidgetClient(tag, attributes, widget) ?: return null
        widget.client.onSurfaceCreated(widget.surface)
        widget.client.onRectChanged(rect)
        return widget
    }

    /** A tag as laid out: what its client draws on [surface] lands in the engine's [layer]. */
    class EmbeddedWidget(rect: Rect, density: Float) : IEmbeddedWidget {
        lateinit var client: IEmbeddedWidgetClient
        val layer: Bitmap = Bitmap.createBitmap(
            maxOf(1, (rect.width() * density).toInt()), maxOf(1, (rect.height() * density).toInt()), Bitmap.Config.ARGB_8888
        )
        val surface: Surface = object : Surface(SurfaceTexture(0)) {
            // Unlike android.view.Surface, which reports false once it is released, this surface
            // always reports itself valid, even after remove.
            override fun isValid() = true

            // This ignores the dirty rect and returns a new canvas that draws straight onto layer,
            // where android.view.Surface locks a buffer and may widen the dirty rect.
            override fun lockCanvas(inOutDirty: Rect?) = Canvas(layer)

            /** Posting ends the frame: layers still open are drawn into the engine's. */
            override fun unlockCanvasAndPost(canvas: Canvas) = canvas.restoreToCount(1)
        }

        /** A touch on the tag, in px from its top left; true when the client takes it. */
        fun touch(event: MotionEvent): Boolean = client.onTouchEvent(event)

        fun remove() {
            client.onSurfaceDestroyed(surface)
            client.onDestroy()
        }
    }

    companion object {
        private val extensions = WeakHashMap<View, X5WebViewExtension>()

        /** The extension of the engine that draws [view]. */
        @JvmStatic
        fun of(view: View): X5WebViewExtension = extensions.getOrPut(view) { X5WebViewExtension(view) }
    }
}
