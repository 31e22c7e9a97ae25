/*
 * Wraps a Canvas2DContext that records drawing steps. Calls to draw arrive as drawCanvas JSON. A
 * lone putImageData action takes a direct path; any other action list is queued as one draw event,
 * and failures come back as message text. A needsRedraw flag gates painting: redraw paints the
 * recorded steps onto the view's Android canvas only after the flag is set and the view is ready.
 * snapshot renders the same steps into a fresh bitmap at the view's density and crops it.
 */
package com.syvonix.lib.applet.canvas.context

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Base64
import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.bitmap.BitmapBuffer
import com.syvonix.lib.applet.canvas.bitmap.BitmapData
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import org.json.JSONObject

/**
 * The 2D context of a native canvas. drawCanvas's `{actions, reserve}` go through the legacy 2D
 * tables; the steps are replayed in logical units onto the view's canvas whenever it is redrawn.
 */
abstract class CanvasContext(val view: CanvasView) {

    /** The drawing as a legacy canvas sees it, sized by the view's logical size. */
    private val iCanvas = object : ICanvas {
        override fun getCanvasId(): String = view.canvasId

        // iCanvas is built before context2D is assigned, so this getter yields context2D only once
        // the property below has been initialised.
        override fun getCanvasContext(): Canvas2DContext = context2D

        override val widthDp: Float
            get() = view.logicSize.width

        override val heightDp: Float
            get() = view.logicSize.height
    }

    /**
     * Whenever Canvas2DContext invokes this callback, the drawing is marked dirty and repainted at
     * once, if the view is ready.
     */
    private val context2D: Canvas2DContext = Canvas2DContext(view.androidContext, iCanvas) {
        setNeedsRedraw(true)
        redraw()
    }

    /**
     * Starts false, so redraw paints nothing until something marks the drawing dirty.
     */
    private var needsRedraw = false

    /** The width of text, in logical units. */
    class TextMetrics(val width: Float)

    /** Runs a drawCanvas parameter; answers an error message, or null when it was drawn. */
    fun draw(param: JSONObject): String? {
        /**
         * A missing actions key, or one that is not an array, gives this message instead of an
         * exception.
         */
        val actions = param.optJSONArray("actions") ?: return "actions is null"
        return try {
            val action = actions.optJSONObject(0)
            // The shortcut applies only when putImageData is the sole action. Mixed with other
            // actions it goes through newDrawEvent. A first element that is not an object gives a
            // null action and so takes the queued path.
            if (actions.length() == 1 && action?.optString("method") == "putImageData") {
                // A missing data array or object throws a JSONException, which the catch below
                // turns into the returned message.
                putImageData(action.getJSONArray("data").getJSONObject(0))
            } else {
                context2D.newDrawEvent(actions, param.optBoolean("reserve", false))
            }
            null
        } catch (e: Exception) {
            // The class name stands in when an exception has no message, so a failure never comes
            // back as null, which means success.
            e.message ?: e.javaClass.name
        }
    }

    /** putImageData's `{x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight, imgData: {width, height, data}}`, data Base64 RGBA. */
    private fun putImageData(data: JSONObject) {
        val image = data.getJSONObject("imgData")
        val width = image.optInt("width")
        val height = image.optInt("height")
        val dirtyX = data.optInt("dirtyX", 0)
        // With width 100 and dirtyX 20, the default dirtyWidth is 80, so an unspecified dirty area
        // reaches the right and bottom edges of the image.
        val dirtyY = data.optInt("dirtyY", 0)
        context2D.putImageData(
            Base64.decode(image.optString("data"), Base64.NO_WRAP), width, height,
            data.optDouble("x", 0.0).toFloat(), data.optDouble("y", 0.0).toFloat(), dirtyX, dirtyY,
            data.optInt("dirtyWidth", width - dirtyX), data.optInt("dirtyHeight", height - dirtyY)
        )
    }

    /** The pixels of the area at ([x], [y]) of [width] x [height] logical units. */
    fun snapshot(x: Int, y: Int, width: Int, height: Int): BitmapData {
        // createBitmap rejects a zero width or height, so a view that has no size yet still gets a
        // 1x1 bitmap.
        val full = Bitmap.createBitmap(
            maxOf(1, view.physicalSize.width), maxOf(1, view.physicalSize.height), Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(full)
        // Scaling by density lets the steps, recorded in logical units, fill the physical pixels;
        // the drawing is replayed here without reading the view, and without regard to isReady or
        // needsRedraw.
        canvas.scale(view.densityX, view.densityY)
        context2D.draw(canvas)
        val left = (x * view.densityX).toInt().coerceIn(0, full.width - 1)
        val top = (y * view.densityY).toInt().coerceIn(0, full.height - 1)
        // Take a physical width of 200 and a density of 2. For x 90 and width 50, left is 180 and
        // w is clamped from 100 to 20. An area wholly outside the bitmap still yields a 1x1 crop
        // at the nearest edge.
        val w = (width * view.densityX).toInt().coerceIn(1, full.width - left)
        val h = (height * view.densityY).toInt().coerceIn(1, full.height - top)
        return BitmapBuffer(Bitmap.createBitmap(full, left, top, w, h))
    }

    fun measureText(text: String): TextMetrics = TextMetrics(context2D.measureText(text))

    fun setNeedsRedraw(needsRedraw: Boolean) {
        this.needsRedraw = needsRedraw
    }

    /** Starts the replay state afresh, as on a new surface. */
    fun reset() {
        context2D.xScale = 1f
        context2D.yScale = 1f
    }

    /** Draws the recorded steps onto the view, when it can draw and something changed. */
    fun redraw() {
        // If the view is not ready, the flag stays set, so a later redraw after the view becomes
        // ready still paints.
        if (!needsRedraw || !view.isReady()) return
        // The flag is cleared before androidCanvas is checked, so a null canvas drops this pending
        // paint until the drawing is marked dirty again.
        needsRedraw = false
        val canvas = view.androidCanvas ?: return
        // Every redraw replays all recorded steps, so the previous frame is erased first to keep
        // old pixels from showing through transparent areas.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        context2D.draw(canvas)
        view.flush()
    }

    /**
     * A size change forces a full repaint even when no new steps arrived.
     */
    fun onSizeChanged() {
        setNeedsRedraw(true)
        redraw()
    }

    fun release() = context2D.release()
}
