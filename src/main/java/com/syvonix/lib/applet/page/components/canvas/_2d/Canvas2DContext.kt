/*
 * Turns the applet's JSON draw commands into steps and keeps them in order, so the drawing can be
 * rebuilt from nothing on any canvas. newDrawEvent parses a batch, appends it (after dropping the
 * old steps unless reserve is set) and asks for a redraw. The view's onDraw then calls draw, which
 * resets the shared paint, path, scale and state stacks and runs every step against them. Because
 * all steps share this one paint and one path, what a step does depends on its place in the
 * replay. getImageData and canvasToTempFilePath replay the same steps into an offscreen bitmap
 * through snapshot.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PorterDuff
import android.graphics.RectF
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionAdapter
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import com.syvonix.lib.applet.utils.AppHandler
import com.syvonix.lib.applet.utils.TaskContext
import org.json.JSONArray
import java.io.File
import java.nio.ByteBuffer
import java.util.Stack
import com.syvonix.lib.applet.canvas.path.ArcPath

/**
 * The legacy 2D context of a canvas: the applet's draw calls are parsed into steps through the
 * command, paint and path tables, kept, and replayed onto the canvas each time it is drawn.
 * [onInvalidate] asks the canvas to draw again.
 */
class Canvas2DContext(
    val context: Context,
    val iCanvas: ICanvas,
    private val onInvalidate: () -> Unit
) : ICanvasContext {

    /** Logical units to pixels, as set by setSize. */
    var xScale = 1f
    /**
     * Both are reset to 1 at the start of each replay, so a value set during a replay holds only
     * for the steps after it in that replay.
     */
    var yScale = 1f

    /**
     * Cleared before every replay, so a save without its restore does not reach the next replay.
     */
    val savedPaints = Stack<MyPaint>()
    /**
     * Also cleared before every replay.
     */
    val onDrawStates = OnDrawStates()

    /**
     * The one paint every step is created with and draws with; style steps change it in place, and
     * draw puts it back to a default MyPaint before each replay.
     */
    private val paint = MyPaint()
    /**
     * The one path that all path steps build and draw; thePath hands this instance to them, and
     * draw empties it before each replay.
     */
    private val path = ArcPath()
    /**
     * The recorded steps in replay order; newDrawEvent and putImageData append to it, and
     * StepRecycler receives the steps when they are dropped.
     */
    private val steps = ArrayList<DrawStep>()
    /**
     * Built on first use. With Map plus, a method name found in more than one table takes the
     * entry of the later table, so path entries win over paint entries, which win over canvas
     * entries.
     */
    private val factories: Map<String, OnDrawActionFactory> by lazy {
        CanvasFactoryMap(this)() + PaintFactoryMapProvider(this)() + Canvas2DContextPathFactoryMap(this)()
    }
    /**
     * The factory used for every method the merged map lacks, built once, on first need.
     */
    private val unsupported by lazy { factory(UnsupportedStepFactory(CanvasFactoryMap(this))) }

    /** What the save-restore and state commands keep while the steps are replayed. */
    class OnDrawStates {
        /**
         * Read and cleared by the closing step of each path group; draw sets it to null before a
         * replay.
         */
        var lastState: State? = null
        /**
         * Emptied at the start of every replay.
         */
        val saveCountStack = Stack<Int>()
    }

    /**
     * Runs the callback given by the owner; the view passes postInvalidate.
     */
    fun invalidate() = onInvalidate()

    /**
     * onCreate runs here, once, when the step is parsed, and sees the shared paint as it is at
     * that moment, not as it will be during a replay; for a CreateExtraAction, this is when its
     * value is made.
     */
    fun newStep(action: OnDrawAction): DrawStep {
        action.onCreate(paint)
        return DrawStep(action)
    }

    /**
     * Wraps a block that turns a method name and its arguments into a step.
     */
    fun factory(onBuild: (String, JSONArray) -> DrawStep): OnDrawActionFactory = BlockOnDrawActionFactory(onBuild)

    /**
     * The block runs on every replay with the canvas and the shared paint.
     */
    fun onDrawOnly(block: (Canvas, MyPaint) -> Unit): DrawStep = newStep(OnDrawOnlyAction(block))

    /**
     * The step's value pairs the shared path with Unit, so the block always sees the path as the
     * earlier steps of the same replay left it.
     */
    fun thePath(onDraw: (Canvas, MyPaint, ArcPath) -> Unit): DrawStep =
        CreateExtraAction.builder { Pair(path, Unit) }
            .onDraw(PathOnDraw<Unit> { canvas, paint, path, _ -> onDraw(canvas, paint, path) })
            .createStep(this)

    /**
     * transform runs once, when the step is made, and its result is reused on every replay;
     * BezierCurveToAction, for one, reads its six numbers this way.
     */
    fun <T> thePath(transform: () -> T, onDraw: (Canvas, MyPaint, ArcPath, T) -> Unit): DrawStep =
        CreateExtraAction.builder { Pair(path, transform()) }.onDraw(PathOnDraw(onDraw)).createStep(this)

    /** The steps of `[{method, data}]`; a method no table knows gives an unsupported step. */
    fun parse(actions: JSONArray): List<DrawStep> = (0 until actions.length()).map { i ->
        val action = actions.getJSONObject(i)
        val method = action.optString("method")
        // A missing or non-array data becomes an empty array, so no factory receives null.
        val data = action.optJSONArray("data") ?: JSONArray()
        (factories[method] ?: unsupported).create(method, data)
    }

    /**
     * Only the names of the listed steps are compared, so a group counts by the name pathGroup
     * gives it, such as fillPath.
     */
    fun hasAction(steps: List<DrawStep>, name: String): Boolean = steps.any { it.name == name }

    /** Adds the steps of [actions]; without [reserve], what was drawn before is dropped. */
    fun newDrawEvent(actions: JSONArray, reserve: Boolean) {
        // Parsing happens before anything is dropped, so a JSON error while parsing leaves the old
        // steps in place.
        val newSteps = parse(actions)
        if (!reserve) StepRecycler(steps)
        steps.addAll(newSteps)
        // This only asks for a redraw; the steps run later, when the owner draws.
        invalidate()
    }

    /** Replays every step onto [canvas]. */
    fun draw(canvas: Canvas) {
        // Each replay starts from scale 1, a default paint, an empty path and empty stacks. Its
        // result therefore does not depend on how the last replay ended, whether that replay drew
        // on the view or on a snapshot bitmap.
        xScale = 1f
        yScale = 1f
        paint.set(MyPaint())
        path.reset()
        savedPaints.clear()
        onDrawStates.lastState = null
        onDrawStates.saveCountStack.clear()
        // Restoring to the count taken here undoes any saves the steps left open; if the steps
        // save three times and restore once, the canvas still ends at this count.
        val count = canvas.save()
        steps.forEach { it.draw(canvas, paint) }
        canvas.restoreToCount(count)
    }

    /**
     * Hands every recorded step to StepRecycler, as newDrawEvent does without reserve.
     */
    override fun release() = StepRecycler(steps)

    /** RGBA pixels read from the canvas. */
    class ImageData(val bytes: ByteArray, val width: Int, val height: Int)

    /** The RGBA pixels of the area at ([x], [y]) of [width] x [height] logical units. */
    fun getImageData(x: Int, y: Int, width: Int, height: Int): ImageData {
        // snapshot replays all steps, and any setSize steps in that replay set xScale and yScale,
        // so the scale used below is the one the drawing itself gives.
        val snapshot = snapshot()
        // Logical units become pixels: with xScale 2, an x of 10 gives a left of 20.
        val left = (x * xScale).toInt()
        val top = (y * yScale).toInt()
        // Width and height are cut at the bitmap's edge: width 100 at scale 2, from left 20, on a
        // 150 px wide snapshot gives min(200, 130) = 130 px. The area must start inside the bitmap
        // and come out at least 1 px in each direction, or createBitmap throws.
        val area = Bitmap.createBitmap(snapshot, left, top,
            minOf((width * xScale).toInt(), snapshot.width - left), minOf((height * yScale).toInt(), snapshot.height - top))
        // An ARGB_8888 bitmap takes 4 bytes a pixel, so a 130 x 50 area needs 26000 bytes, which
        // copyPixelsToBuffer fills row by row in R, G, B, A order.
        val buffer = ByteBuffer.allocate(area.byteCount)
        area.copyPixelsToBuffer(buffer)
        // array() hands back the buffer's own backing array.
        return ImageData(buffer.array(), area.width, area.height)
    }

    /** Draws RGBA [bytes] of a [width] x [height] image at ([x], [y]), only its dirty rectangle. */
    fun putImageData(bytes: ByteArray, width: Int, height: Int, x: Float, y: Float, dirtyX: Int, dirtyY: Int, dirtyWidth: Int, dirtyHeight: Int) {
        // bytes must hold at least width x height x 4 bytes, or copyPixelsFromBuffer throws.
        val image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        image.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        // The image becomes a step appended to the recorded ones, so it is drawn again on every
        // later replay, in order with the other steps.
        steps.add(onDrawOnly { canvas, _ ->
            canvas.save()
            // xScale and yScale are read when the step runs, so this cancels the scale of that
            // replay and the rectangles below are in pixels.
            canvas.scale(1f / xScale, 1f / yScale)
            val src = android.graphics.Rect(dirtyX, dirtyY, dirtyX + dirtyWidth, dirtyY + dirtyHeight)
            // The dirty offset is added in pixels after the position is scaled: x 10, xScale 2 and
            // dirtyX 5 give a left of 25.
            val left = x * xScale + dirtyX
            val top = y * yScale + dirtyY
            // Source and destination are the same size, so the dirty part is drawn without
            // stretching.
            canvas.drawBitmap(image, src, RectF(left, top, left + dirtyWidth, top + dirtyHeight), null)
            canvas.restore()
        })
        invalidate()
    }

    /**
     * Measures with the shared paint as the last parse or replay left it.
     */
    fun measureText(text: String): Float = paint.measureText(text)

    /**
     * Writes the area at ([x], [y]) of [width] x [height] dp, scaled to [destWidth] x [destHeight]
     * px (-1: its own size), as tmp_<ms>.<fileType> in [dir], off the main thread; the answer
     * comes on the main thread.
     */
    fun canvasToTempFilePath(
        dir: File, x: Float, y: Float, width: Float, height: Float, destWidth: Int, destHeight: Int,
        fileType: String, quality: Float, onSuccess: (File) -> Unit, onFail: (Throwable) -> Unit
    ) {
        // Both answers go through these wrappers; an error before the background task starts is
        // reported at once, on the calling thread.
        val success = SuccessCallback(onSuccess)
        val failure = FailureCallback(onFail)
        try {
            // The snapshot replays the steps on the calling thread, so the background task gets
            // only the finished bitmap and never touches the shared paint or path.
            val snapshot = snapshot()
            val density = context.resources.displayMetrics.density
            // dp become px: at density 2, a width of 100 gives w 200.
            val w = (width * density).toInt()
            val h = (height * density).toInt()
            // A destination size of 0 or less falls back to the area's own pixel size, and a
            // quality of 0.92 becomes 92.
            val writer = TempFileWriter(
                snapshot, (x * density).toInt(), (y * density).toInt(), w, h,
                if (destWidth > 0) destWidth else w, if (destHeight > 0) destHeight else h,
                dir, fileType, IsPngCheck(fileType), (quality * 100).toInt()
            )
            runAsync {
                try {
                    val file = writer(TaskContext())
                    // Both outcomes are posted to the main thread through AppHandler.
                    AppHandler.get().post { success(file) }
                } catch (e: Throwable) {
                    AppHandler.get().post { failure(e) }
                }
            }
        } catch (e: Throwable) {
            failure(e)
        }
    }

    private fun snapshot(): Bitmap {
        val density = context.resources.displayMetrics.density
        // The bitmap is at least 1 x 1 px, because a canvas not yet laid out has size 0 and
        // createBitmap rejects 0; 100 x 50 dp at density 3 gives 300 x 150 px.
        val bitmap = Bitmap.createBitmap(
            maxOf(1, (iCanvas.widthDp * density).toInt()), maxOf(1, (iCanvas.heightDp * density).toInt()),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // draw resets the shared state first, so this replay matches what the view shows, and it
        // leaves the scale of this replay in xScale and yScale.
        draw(canvas)
        return bitmap
    }

    /**
     * An action whose value is made once with the step and handed to every draw.
     */
    abstract class CreateExtraAction<T> : OnDrawActionAdapter() {

        /**
         * Null until onCreate runs.
         */
        private var extra: T? = null

        abstract fun onCreateExtra(): T

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, extra: T)

        open fun onRecycle(extra: T) {
        }

        override fun onCreate(paint: MyPaint) {
            // Made once here, when newStep creates the step, and reused by every draw and by
            // onRecycle.
            extra = onCreateExtra()
        }

        /**
         * The cast assumes onCreate has run; newStep calls it before the step is returned.
         */
        @Suppress("UNCHECKED_CAST")
        override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, extra as T)

        @Suppress("UNCHECKED_CAST")
        override fun onRecycle() = onRecycle(extra as T)

        /** Makes a [CreateExtraAction] from blocks. */
        class Builder<T>(private val create: () -> T) {
            // Blocks that are never set do nothing.
            private var draw: (Canvas, MyPaint, T) -> Unit = { _, _, _ -> }
            private var recycle: (T) -> Unit = {}

            fun onDraw(block: (Canvas, MyPaint, T) -> Unit) = apply { draw = block }

            fun onRecycle(block: (T) -> Unit) = apply { recycle = block }

            // Goes through newStep, so create is called once, right here, for the new step.
            fun createStep(context: Canvas2DContext): DrawStep = context.newStep(object : CreateExtraAction<T>() {
                override fun onCreateExtra(): T = create()

                override fun onDraw(canvas: Canvas, paint: MyPaint, extra: T) = draw(canvas, paint, extra)

                override fun onRecycle(extra: T) = recycle(extra)
            })
        }

        companion object {
            /**
             * Starts a builder; the path, fillStyle and composite steps all build their steps this
             * way.
             */
            fun <T> builder(create: () -> T) = Builder(create)
        }
    }

    /** The size given by setSize, which scales the drawing to the canvas. */
    abstract class SizeChangeAction : OnDrawActionAdapter() {

        /**
         * Each action keeps its own size, and the same instance is handed to both onPrepare and
         * onDraw.
         */
        private val size = SizeF()

        abstract fun onPrepare(paint: MyPaint, size: SizeF)

        abstract fun onDraw(canvas: Canvas, paint: MyPaint, size: SizeF)

        override fun onPrepare(paint: MyPaint) = onPrepare(paint, size)

        override fun onDraw(canvas: Canvas, paint: MyPaint) = onDraw(canvas, paint, size)

        /** Clears the canvas to transparent. */
        fun clear(canvas: Canvas) = canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
    }

    /** The logical size a setSize step gives. */
    class SizeF {
        /**
         * Only setSize changes these; both start at 0.
         */
        var width = 0f
            private set
        var height = 0f
            private set

        fun setSize(width: Float, height: Float) {
            this.width = width
            this.height = height
        }
    }

    /** A method no table knows: recorded, drawn as nothing. */
    class UnsupportedAction(val method: String, val data: JSONArray) : OnDrawActionAdapter()

    /** An arc of [sweepDegrees] from [startDegrees] on the circle at ([x], [y]). */
    class Arc(val x: Float, val y: Float, val radius: Float, val startDegrees: Float, val sweepDegrees: Float) {
        /**
         * The circle's bounding box: x 50, y 50 and radius 10 give (40, 40, 60, 60).
         */
        val rect = RectF(x - radius, y - radius, x + radius, y + radius)
    }

    /** The corner at ([x1], [y1]) towards ([x2], [y2]), rounded with [radius]. */
    class ArcTo(val x1: Float, val y1: Float, val x2: Float, val y2: Float, val radius: Float)

    /** The matrix (a, b, c, d, e, f) of a path's state, as scale, skew and translation. */
    class State(
        val scaleX: Float, val scaleY: Float, val skewX: Float, val skewY: Float,
        val translateX: Float, val translateY: Float
    ) {
        /**
         * setValues takes the rows in order; with scaleX and scaleY 2, no skew and translation
         * (10, 5), the point (1, 1) maps to (12, 7).
         */
        val matrix = Matrix().apply {
            setValues(floatArrayOf(scaleX, skewX, translateX, skewY, scaleY, translateY, 0f, 0f, 1f))
        }
    }

    /** A point a path moves or draws a line to. */
    class To(val x: Float, val y: Float)

    /** A rectangle added to the path. */
    class Rect(val x: Float, val y: Float, val width: Float, val height: Float) {
        /**
         * x 10, y 20, width 30 and height 40 give (10, 20, 40, 60).
         */
        val rect = RectF(x, y, x + width, y + height)
    }

    /** A transform's scale, skew and translation, with the matrix it is built in. */
    class Transform(
        val scaleX: Float, val scaleY: Float, val skewX: Float, val skewY: Float,
        val translateX: Float, val translateY: Float, val matrix: Matrix
    )

    /** Text drawn at ([x], [y]). */
    class Text(val text: String, val x: Float, val y: Float, val maxWidth: Float)

    /** The shadow the paint draws under shapes and text. */
    class ShadowLayer(val radius: Float, val dx: Float, val dy: Float, val shadowColor: Int)

    companion object {
        val LINE_CAPS = listOf("butt", "round", "square")
        val LINE_JOINS = listOf("bevel", "miter", "round")
        val TEXT_ALIGNS = listOf("left", "right", "center", "start", "end")
    }
}
