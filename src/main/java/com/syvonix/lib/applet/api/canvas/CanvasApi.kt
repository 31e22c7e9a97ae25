/*
 * Routes canvas calls from the applet. A native canvas registered in FinCanvasManager under the
 * given canvasId is tried first, and the Canvas2DView tagged with that id on the current page is
 * the fallback. The synchronous invoke covers drawCanvasSync (putImageData, toDataURL,
 * getImageData, measureText), canvasMethod and drawCanvas, and answers with a JSON string or null.
 * The asynchronous invoke covers canvasToTempFilePath and createOffscreenCanvas, and answers
 * through ICallback. The two drawCanvas handlers share the drawResults queue: each synchronous
 * call queues one result, and the asynchronous call with the same event name must come after it to
 * read that result.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.graphics.Paint
import android.text.TextUtils
import android.util.Base64
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.api.CanvasView
import com.syvonix.lib.applet.canvas.api.font.CanvasFont
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.equalsAny
import com.syvonix.lib.applet.modules.ext.hasKeys
import com.syvonix.lib.applet.modules.ext.ifNaN
import com.syvonix.lib.applet.modules.ext.isEmptyObject
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.utils.AppHandler
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * Bridges canvas calls from the applet to a native canvas held by FinCanvasManager, falling back to
 * the Canvas2DView on the current page when no native canvas has the given id. Synchronous calls
 * return a JSON string; asynchronous calls answer through ICallback.
 */
class CanvasApi(private val activity: FinAppHomeActivity, val apiListener: ApiListener) :
    SyncApi(activity) {
    companion object {
        private const val TAG = "CanvasModule"
    }

    /**
     * Outcome of one synchronous drawCanvas call, kept in drawResults until the asynchronous
     * drawCanvas call takes it; errMsg is empty on success.
     */
    class DrawResult(val success: Boolean, val errMsg: String = "") {
        /**
         * Named constructors so callers never pair success=true with an error message by hand.
         */
        companion object DrawResultFactory {
            fun success() = DrawResult(true)
            fun failure(errMsg: String) = DrawResult(false, errMsg)
        }

        /**
         * Value equality over both fields, the same rule a data class would give.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DrawResult) return false

            if (success != other.success) return false
            if (errMsg != other.errMsg) return false

            return true
        }

        /**
         * Folds both fields the usual 31-multiplier way, e.g. success=true and errMsg "x" give
         * 31*1 + 120 = 151.
         */
        override fun hashCode(): Int {
            var result = if (success) 1 else 0
            result = 31 * result + errMsg.hashCode()
            return result
        }

        override fun toString(): String {
            return "DrawResult(success=$success, errMsg=$errMsg)"
        }
    }

    /**
     * Resolved lazily, so the manager instance is only fetched on the first call that needs a
     * canvas.
     */
    private val canvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getInstance(activity)
    }

    /**
     * Built on first use from the applet's config; only the canvasToTempFilePath handlers write
     * into this directory.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, apiListener.getAppConfig())
    }

    // Results of synchronous drawCanvas calls, reported by the asynchronous drawCanvas call
    private val drawResults = LinkedList<DrawResult>()

    /**
     * Synchronous entry point; a null return means the event or method is not handled here, or,
     * for drawCanvas, that the answer comes later through the asynchronous overload.
     */
    override fun invoke(event: String?, param: JSONObject?): String? {
        FLog.d(TAG, "invoke event=$event param=$param")
        if (event == null) return null
        return when (event) {
            "drawCanvasSync" -> {
                // A missing param gives null rather than a failure JSON, so the applet cannot tell
                // it apart from an unknown method.
                if (param == null) return null
                val canvasId = param.optString("canvasId")
                val method = param.optString("method")
                when (method) {
                    "putImageData" -> {
                        val data = param.optJSONObject("data") ?: return event.apiFail().toString()
                        val imgData = data.optJSONObject("imgData") ?: return event.apiFail().toString()
                        val width = imgData.optInt("width")
                        val height = imgData.optInt("height")
                        // Decoded once, before the canvas is chosen; only the page-canvas path
                        // uses the raw bytes, while the native path forwards the original data
                        // object.
                        val bytes = Base64.decode(imgData.optString("data"), Base64.NO_WRAP)
                        // A native canvas gets the call as a one-action draw request with reserve
                        // set, the same shape the drawCanvas event sends.
                        withCanvas(canvasId, { canvasView ->
                            val canvasContext = canvasView.canvasContext
                            canvasContext.draw(
                                JSONObject().put("actions", JSONArray().put(JSONObject().apply {
                                    put("method", "putImageData")
                                    put("data", JSONArray().put(data))
                                })).put("reserve", true)
                            )
                            event.apiOk().toString()
                        }, {
                            // Missing or NaN offsets become 0, and the dirty rectangle defaults to
                            // the rest of the image, e.g. width 100 with dirtyX 10 gives
                            // dirtyWidth 90.
                            val x = data.optDouble("x").ifNaN(0.0).toFloat()
                            val y = data.optDouble("y").ifNaN(0.0).toFloat()
                            val dirtyX = data.optInt("dirtyX", 0)
                            val dirtyY = data.optInt("dirtyY", 0)
                            val dirtyWidth = data.optInt("dirtyWidth", width - dirtyX)
                            val dirtyHeight = data.optInt("dirtyHeight", height - dirtyY)
                            // Posted to the handler and not awaited, so ok is returned before the
                            // pixels are written and even if no page canvas has that tag.
                            AppHandler.get().post {
                                withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                                    putImageData(bytes, width, height, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight)
                                }
                            }
                            event.apiOk().toString()
                        })
                    }
                    "toDataURL" -> {
                        val args = param.optJSONArray("data")
                            ?: return event.apiFail().put("method", method).toString()
                        // Any type other than jpg, jpeg or webp falls through to PNG with mime
                        // type image/png.
                        val type = args.optString(0, "image/png")
                        val (quality, format, mimeType) =
                            if (type.equalsAny("image/jpg", "image/jpeg", "image/webp")) {
                                // encoderOptions outside 0..1 falls back to 0.92, then scales to a
                                // percent, e.g. 0.5 gives 50 and 1.5 gives 92.
                                val encoderOptions = args.optDouble(1, 0.92).toFloat()
                                Triple(
                                    ((if (encoderOptions < 0 || encoderOptions > 1) 0.92f else encoderOptions) * 100).toInt(),
                                    if (type != "image/jpg" && type != "image/jpeg") Bitmap.CompressFormat.WEBP
                                    else Bitmap.CompressFormat.JPEG,
                                    type
                                )
                            } else {
                                Triple(100, Bitmap.CompressFormat.PNG, "image/png")
                            }
                        // Only a native canvas can be exported this way; the page-canvas fallback
                        // always fails. The whole logical area is snapshotted.
                        withCanvas(canvasId, { canvasView ->
                            val bitmapBuffer = canvasView.canvasContext.snapshot(
                                0,
                                0,
                                canvasView.logicSize.width.toInt(),
                                canvasView.logicSize.height.toInt()
                            )
                            // The bitmap goes through a temp file in the default temp directory,
                            // which is read back whole and deleted before the data URL is built.
                            val tempFile = File.createTempFile("temp", "")
                            FileOutputStream(tempFile).use { out ->
                                bitmapBuffer.bitmap.compress(format, quality, out)
                            }
                            val base64 = Base64.encodeToString(tempFile.readBytes(), Base64.NO_WRAP)
                            tempFile.delete()
                            event.apiOk().put("method", method).put("data", "data:$mimeType;base64,$base64")
                                .toString()
                        }, {
                            event.apiFail().put("method", method).toString()
                        })
                    }
                    "getImageData" -> {
                        FLog.d(TAG, "getImageData param=$param data=${param.opt("data")}")
                        // Same native-first order as the other methods, but here the native path
                        // catches any Throwable and reports it as a failure string.
                        val data = param.optJSONObject("data") ?: return event.apiFail().toString()
                        withCanvas(canvasId, { canvasView ->
                            try {
                                // Missing coordinates default to 0 and a missing size to 0, and
                                // the snapshot is taken as given.
                                val x = data.optInt("x", 0)
                                val y = data.optInt("y", 0)
                                val width = data.optInt("width", 0)
                                val height = data.optInt("height", 0)
                                val bitmapBuffer = canvasView.canvasContext.snapshot(x, y, width, height)
                                val buffer = bitmapBuffer.byteBuffer
                                // Rewound so the copy starts at the first byte regardless of where
                                // the buffer's position was left; limit() is the number of pixel
                                // bytes copied.
                                buffer.rewind()
                                val bytes = ByteArray(buffer.limit())
                                buffer.get(bytes)
                                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                                event.apiOk().apply {
                                    put("data", JSONObject().apply {
                                        put("data", base64)
                                        put("width", bitmapBuffer.width)
                                        put("height", bitmapBuffer.height)
                                    })
                                }.toString()
                            } catch (e: Throwable) {
                                e.printStackTrace()
                                event.apiFailString("$method - ${e.message}")
                            }
                        }, {
                            val x = data.optInt("x", 0)
                            val y = data.optInt("y", 0)
                            // The page path, unlike the native one, refuses to run without
                            // explicit width and height.
                            if (data.hasKeys("width", "height")) {
                                val width = data.optInt("width")
                                val height = data.optInt("height")
                                // The page canvas has to be read on the main thread
                                val task = FutureTask(Callable {
                                    withCanvasContext<Canvas2DContext, Canvas2DContext.ImageData>(canvasId) {
                                        getImageData(x, y, width, height)
                                    }
                                })
                                // get() blocks this thread until the posted task has run and
                                // returns its value.
                                AppHandler.get().post(task)
                                val imageData = task.get()
                                    ?: return@withCanvas event.apiFailString("$method - canvas not found")
                                val base64 = Base64.encodeToString(imageData.bytes, Base64.NO_WRAP)
                                event.apiOk().apply {
                                    put("data", JSONObject().apply {
                                        put("data", base64)
                                        put("width", imageData.width)
                                        put("height", imageData.height)
                                    })
                                }.toString()
                            } else {
                                event.apiFailString("$method - No width or height")
                            }
                        })
                    }
                    "measureText" -> {
                        val data = param.optJSONObject("data") ?: return event.apiFail().toString()
                        val font = data.optString("font")
                        val text = data.optString("text")
                        // With a font string the width is measured by a fresh Paint set up from
                        // the parsed font, so no canvas is needed; without one the canvas's
                        // current font is used.
                        val width: Float? = if (font.isNotNullOrEmpty()) {
                            val paint = Paint()
                            val paintFont = CanvasFont.parse(font).resolve(activity)
                            paint.typeface = paintFont.typeface
                            paint.textSize = paintFont.size
                            paint.measureText(text)
                        } else {
                            // width stays null when neither canvas exists; putting null into the
                            // JSONObject then leaves the width key out of the result.
                            withCanvas<Float?>(canvasId, { canvasView ->
                                canvasView.canvasContext.measureText(text).width
                            }, {
                                withCanvasContext<Canvas2DContext, Float>(canvasId) {
                                    measureText(text)
                                }
                            })
                        }
                        val result = event.apiOk()
                        val resultData = JSONObject()
                        resultData.put("method", method)
                        resultData.put("width", width)
                        result.put("data", resultData)
                        result.toString()
                    }
                    else -> null
                }
            }
            "canvasMethod" -> notifyPageCanvasMethod(param)
            "drawCanvas" -> {
                // Every branch queues exactly one DrawResult before returning null, so each
                // synchronous call pairs, first in first out, with one later asynchronous
                // drawCanvas call.
                if (param == null) {
                    drawResults.offer(DrawResult.failure("param is null"))
                    return null
                }
                val canvasId = param.optString("canvasId")
                if (param.isEmptyObject()) {
                    drawResults.offer(DrawResult.failure("canvasId is null"))
                    return null
                }
                // A native canvas draws the whole param and reports an error string, where null or
                // empty means success.
                val canvasView = canvasManager.getCanvas(canvasId)
                if (canvasView != null) {
                    val errMsg = canvasView.canvasContext.draw(param)
                    if (errMsg.isNullOrEmpty()) {
                        drawResults.offer(DrawResult.success())
                    } else {
                        drawResults.offer(DrawResult.failure(errMsg))
                    }
                } else {
                    // The page path records success once actions exist, even when no page canvas
                    // has that tag and drawActions does nothing.
                    val actions = param.optJSONArray("actions")
                    if (actions == null) {
                        drawResults.offer(DrawResult.failure("actions is null"))
                        return null
                    }
                    drawActions(canvasId, actions, param.optBoolean("reserve", false))
                    drawResults.offer(DrawResult.success())
                }
                null
            }
            else -> null
        }
    }

    /**
     * Runs block on the native canvas registered under canvasId, or fallback when none is
     * registered; both must yield the same type.
     */
    private fun <T> withCanvas(
        canvasId: String,
        block: (CanvasView) -> T,
        fallback: () -> T
    ): T {
        val canvasView = canvasManager.getCanvas(canvasId)
        return if (canvasView != null) block(canvasView) else fallback()
    }

    /**
     * The cast to C is unchecked, so the caller's chosen context type is trusted. Returns null
     * when no page canvas is found, otherwise whatever block returns.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <C : ICanvasContext, T> withCanvasContext(
        canvasId: String,
        block: C.() -> T?
    ): T? {
        return withPageCanvas(canvasId) { canvas ->
            block(canvas.getCanvasContext() as C)
        }
    }

    /**
     * Finds the canvas view on the current page by its tag
     *
     * @param block a lambda that takes the [ICanvas]
     */
    private fun <T> withPageCanvas(canvasId: String, block: (ICanvas) -> T?): T? {
        // Any missing link (no current page, no pageCore, or no view tagged with canvasId) ends in
        // null and block is not run.
        val pageCanvas = activity.getCurrentPage()
            ?.pageCore
            ?.findViewWithTag<Canvas2DView>(canvasId)
        return if (pageCanvas != null) {
            block.invoke(pageCanvas)
        } else {
            null
        }
    }

    /**
     * Hands the action list and the reserve flag to the page canvas context; it is a no-op when
     * the canvas is not on the page.
     */
    private fun drawActions(canvasId: String, actions: JSONArray, reserve: Boolean) {
        withCanvasContext<Canvas2DContext, Unit>(canvasId) {
            newDrawEvent(actions, reserve)
        }
    }

    /**
     * Forwards param to the page's JavaScript as a custom_event_canvasMethod event and blocks the
     * calling thread for up to 3000 ms while waiting for the script's return value. A webview that
     * is missing or that does not answer in time gives the canvasMethod failure JSON.
     */
    private fun notifyPageCanvasMethod(param: JSONObject?): String {
        val thread = Thread.currentThread()
        FLog.d(TAG, "notifyPageCanvasMethod start-${thread.name}")
        val webView = activity.getCurrentPage()?.pageCore?.pageWebView
        if (webView != null) {
            var result: String? = null
            // The latch hands result from the callback thread to this thread; countDown before
            // await's return makes the write visible here.
            val countDownLatch = CountDownLatch(1)
            AppHandler.get().post {
                // A null param is formatted as the literal null in the script call.
                val js = String.format(
                    "javascript:FinChatJSBridge.subscribeHandler('%s',%s)",
                    "custom_event_canvasMethod",
                    param.toString()
                )
                webView.loadJavaScript(js, object : ValueCallback<String> {
                    override fun onReceiveValue(value: String?) {
                        FLog.d(TAG, "notifyPageCanvasMethod(${param?.optString("method")}) ValueCallback-${Thread.currentThread().name} value.size=${value?.length} value=$value")
                        // Kept as the raw string when the returned value is not a JSON object, so
                        // data carries either a parsed object or the text as returned.
                        var valueJson: Any? = value
                        try {
                            valueJson = JSONObject(value.orEmpty())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        result = "canvasMethod".apiOk()
                            .put("data", valueJson)
                            .toString()
                        countDownLatch.countDown()
                    }
                })
            }
            // The boolean from await is ignored; on timeout result is still null and the failure
            // JSON is returned, and a late callback only sets a variable nobody reads.
            countDownLatch.await(3000, TimeUnit.MILLISECONDS)
            FLog.d(TAG, "notifyPageCanvasMethod result: $result")
            result?.let {
                return it
            }
        }
        return "canvasMethod".apiFail().toString()
    }

    /**
     * Asynchronous entry point; a null event or param, or an unknown method, returns without
     * calling the callback at all.
     */
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        FLog.d(TAG, "invoke(async) event=$event params=$param")
        if (event == null || param == null) return
        when (event) {
            "invokeCanvasApi" -> {
                val method = param.optString("method")
                when (method) {

                    "canvasToTempFilePath" -> {
                        val canvasId = param.optString("canvasId")
                        val canvasView = canvasManager.getCanvas(canvasId)
                        if (canvasView != null) {
                            //Native的Canvas

                            // canvas(logicPx)区域x,y
                            val x = param.optDouble("x", 0.0).ifNaN(0.0).toFloat()
                            val y = param.optDouble("y", 0.0).ifNaN(0.0).toFloat()

                            // dest(logicPx)
                            // canvas(logicPx)区域宽,高
                            val defWidth = (canvasView.logicSize.width - x).toDouble()
                            val defHeight = (canvasView.logicSize.height - y).toDouble()
                            val width = param.optDouble("width", defWidth).ifNaN(defWidth).toFloat().let { if (it != 0f) it else defWidth.toFloat() }
                            val height = param.optDouble("height", defHeight).ifNaN(defHeight).toFloat().let { if (it != 0f) it else defHeight.toFloat() }

                            // dest(phyPx)
                            // 导出图片的宽,高
                            val destDefWidth = (canvasView.densityX * width).toDouble()
                            val destDefHeight = (canvasView.densityY * height).toDouble()
                            val destWidth = param.optDouble("destWidth", destDefWidth).ifNaN(destDefWidth).roundToInt().let { if (it != 0) it else destDefWidth.roundToInt() }
                            val destHeight = param.optDouble("destHeight", destDefHeight).ifNaN(destDefHeight).roundToInt().let { if (it != 0) it else destDefHeight.roundToInt() }

                            // jpg and jpeg give JPEG and anything else gives PNG; quality becomes
                            // a percent, e.g. 0.8 gives 80, and PNG compression ignores it.
                            val fileType = param.optString("fileType", "png")
                            val quality = param.optDouble("quality", 1.0).toFloat()

                            // The float rectangle is truncated to whole pixels before the
                            // snapshot.
                            val bitmap = canvasView.canvasContext.snapshot(x.toInt(), y.toInt(), width.toInt(), height.toInt())

                            // The millisecond timestamp in the name keeps repeated exports apart
                            // unless two land in the same millisecond.
                            val (format, tempFile) = when (fileType) {
                                "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG to tempDirProvider.getFileCompat("tmp_${System.currentTimeMillis()}.jpg")
                                else -> Bitmap.CompressFormat.PNG to tempDirProvider.getFileCompat("tmp_${System.currentTimeMillis()}.png")
                            }

                            // The snapshot is scaled to the destination size with filtering before
                            // compression, so the file has exactly destWidth by destHeight pixels.
                            FileOutputStream(tempFile).use { out ->
                                Bitmap.createScaledBitmap(bitmap.bitmap, destWidth, destHeight, true)
                                    .compress(format, (quality * 100).toInt(), out)
                            }

                            FLog.d(TAG, "canvasToTempFilePath tempFile=${tempFile.absolutePath}")

                            callback?.onSuccess(event.apiOk().apply {
                                put("tempFilePath", "finfile://${tempFile.name}")
                            })

                        } else {
                            // The page-canvas export gets its callbacks from canvasToTempFilePath;
                            // the elvis below fires only when no page canvas is found, since a
                            // found canvas yields Unit.
                            withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                                val dir = tempDirProvider.getDirForWrite()

                                // canvas区域x,y
                                val x = param.optDouble("x").ifNaN(0.0).toFloat()
                                val y = param.optDouble("y").ifNaN(0.0).toFloat()
                                // canvas区域宽,高
                                val width =
                                    param.optDouble("width").ifNaN(iCanvas.widthDp - x).toFloat()
                                val height =
                                    param.optDouble("height").ifNaN(iCanvas.heightDp - y).toFloat()
                                // 导出图片的宽,高
                                val destWidth = param.optDouble("destWidth").ifNaN(-1).roundToInt()
                                val destHeight =
                                    param.optDouble("destHeight").ifNaN(-1).roundToInt()
                                val fileType = param.optString("fileType", "png")
                                val quality = param.optDouble("quality", 1.0).toFloat()

                                canvasToTempFilePath(
                                    dir,
                                    x,
                                    y,
                                    width,
                                    height,
                                    destWidth,
                                    destHeight,
                                    fileType,
                                    quality,
                                    {
                                        callback?.onSuccess(event.apiOk().apply {
                                            put("tempFilePath", "finfile://${it.name}")
                                        })

                                    },
                                    { error ->
                                        callback?.onFail(
                                            event.apiFail(
                                                error.message.orDefault { "Unknown error(${error.javaClass.name})" }
                                            )
                                        )
                                    })
                            } ?: callback?.onFail(event.apiFail("canvas not found"))
                        }
                    }
                    "createOffscreenCanvas" -> {
                        // Non-positive or missing sizes are clamped to 1, e.g. width 0 becomes 1.
                        val widthPx = param.optInt("width")
                        val heightPx = param.optInt("height")
                        val canvasId = param.optString("canvasId")
                        val width = if (widthPx > 0) widthPx else 1
                        val height = if (heightPx > 0) heightPx else 1
                        if (TextUtils.isEmpty(canvasId)) {
                            callback?.onFail(event.apiFail("canvasId is null or empty"))
                            return
                        }
                        // Registers the canvas with the manager, so later calls with this id take
                        // the native-canvas paths.
                        canvasManager.createCanvas(canvasId, width, height)
                        callback?.onSuccess(event.apiOk())
                    }
                }
            }
            "drawCanvas" -> {
                // Takes the oldest queued result; an empty queue makes poll return null, which is
                // reported as a failure without a message.
                val result = drawResults.poll()
                if (result?.success == true) {
                    callback?.onSuccess(event.apiOk())
                } else {
                    callback?.onFail(result?.let { event.apiFail(it.errMsg) } ?: event.apiFail())
                }
            }
        }
    }

    /**
     * The event names both invoke overloads dispatch on; the only name the two share is
     * drawCanvas.
     */
    override fun apis(): Array<String> = arrayOf(
        "drawCanvas",
        "drawCanvasSync",
        "invokeCanvasApi",
        "canvasMethod"
    )
}
