/*
 * Tests the canvas components over the page bridge with native graphics, so pixels can be read
 * back. It covers legacy Canvas2DView canvases, new onscreen canvases, offscreen canvases kept in
 * FinCanvasManager, and same-layer canvases embedded through the X5 engine. A draw is a sync
 * drawCanvas carrying the actions, run on another thread by pageSync while the main looper is
 * idled, followed by an async drawCanvas that collects the answer. insert always lays out the
 * window at 480 by 800 so inserted views get real sizes, and pixels renders a view into a bitmap
 * for checks.
 */
package com.syvonix.lib.applet.page.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.onscreen.OnscreenCanvas2D
import com.syvonix.lib.applet.canvas.surface.SurfaceWidgetClient
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.X5WebViewExtension
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasTest {

    init {
        // Pages are drawn by the X5 engine, which lays out their same-layer canvases.
        QbSdk.coreVersion = 1
    }

    private val run = AppletRun()
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore

    @After
    fun noX5() {
        QbSdk.coreVersion = 0
    }

    private fun pageInvoke(event: String, params: String, callbackId: String = "c") {
        page.pageWebView.callBridge("invoke", event, params, callbackId)
        run.idle()
    }

    /** A synchronous call, run off the main thread while the main looper is idled, as the JS bridge runs it. */
    private fun pageSync(event: String, params: String, onIdle: () -> Unit = {}): String? {
        var result: String? = null
        // result is read only after isAlive turns false, which also makes the thread's write
        // visible here.
        val thread = Thread {
            result = page.pageWebView.callBridge("invoke", event, params) as String?
        }.apply { start() }
        while (thread.isAlive) {
            run.idle()
            // onIdle lets a test answer a script the call is waiting on, as
            // canvasMethodAnswersWhatThePageScriptGives does.
            onIdle()
            Thread.sleep(5)
        }
        run.idle()
        return result
    }

    private fun pageJs(): String = shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()

    private fun waitForJs(text: String) {
        for (i in 0 until 200) {
            run.idle()
            if (pageJs().contains(text)) return
            Thread.sleep(10)
        }
    }

    /**
     * Waits for a NUL the answers aren't expected to contain, so it spends all 200 rounds, about 2
     * s, letting images load.
     */
    private fun letImagesLoad() = waitForJs("\u0000")

    private fun insert(id: String, width: Int = 40, height: Int = 30, newKind: Boolean = false) {
        // isNewCanvasSupported false builds a Canvas2DView tagged with the id; true registers an
        // OnscreenCanvas2D in FinCanvasManager.
        pageInvoke("insertCanvas", """{"canvasId":"$id","type":"2d","isNewCanvasSupported":$newKind,"position":{"width":$width,"height":$height,"left":0,"top":0}}""")
        layOut()
    }

    private fun layOut() {
        val root = run.activity.window.decorView
        // An exact 480 by 800 pass sizes the inserted views, which the width and pixel checks rely
        // on.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        run.idle()
    }

    private fun draw(id: String, actions: String, reserve: Boolean = false) {
        // The sync call carries the actions; the async call with empty params collects the draw's
        // answer. The last test shows these answers are given in call order.
        pageSync("drawCanvas", """{"canvasId":"$id","reserve":$reserve,"actions":$actions}""")
        pageInvoke("drawCanvas", "{}")
    }

    /**
     * Renders the view as drawn on screen into a bitmap of its own size.
     */
    private fun pixels(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /** The bytes [n] pixels of [color] have in a bitmap's buffer. */
    private fun bytes(color: Int, n: Int): ByteArray = Bitmap.createBitmap(n, 1, Bitmap.Config.ARGB_8888).let {
        it.eraseColor(color)
        // Copies the raw buffer at 4 bytes per pixel, the same layout that getImageData returns
        // and putImageData takes.
        ByteBuffer.allocate(it.byteCount).also { buffer -> it.copyPixelsToBuffer(buffer) }.array()
    }

    /**
     * Two actions: set the fill style, then fill a path holding one rect x, y, w, h.
     */
    private fun fill(style: String, x: Int, y: Int, w: Int, h: Int) =
        """{"method":"setFillStyle","data":$style},{"method":"fillPath","data":[{"method":"rect","data":[$x,$y,$w,$h]}]}"""

    @Test
    fun pageCanvasesAreInsertedUpdatedAndRemoved() {
        insert("c1")
        assertTrue(pageJs().contains("insertCanvas:ok"))
        val view = page.findViewWithTag<View>("c1")
        assertTrue(view is Canvas2DView)
        assertEquals(40, view.width)
        // The new position applies as margins and layout size: left 3 becomes leftMargin 3, and
        // width 20 becomes the layout width.
        pageInvoke("updateCanvas", """{"canvasId":"c1","position":{"width":20,"height":10,"left":3,"top":4}}""")
        assertTrue(pageJs().contains("updateCanvas:ok"))
        assertEquals(3, (view.layoutParams as ViewGroup.MarginLayoutParams).leftMargin)
        assertEquals(20, view.layoutParams.width)
        pageInvoke("removeCanvas", """{"canvasId":"c1"}""")
        assertTrue(pageJs().contains("removeCanvas:ok"))
        assertNull(page.findViewWithTag<View>("c1"))

        insert("n1", newKind = true)
        assertTrue(pageJs().contains("insertCanvas:ok"))
        assertTrue(FinCanvasManager.getInstance(run.activity).getCanvas("n1") is OnscreenCanvas2D)
        pageInvoke("removeCanvas", """{"canvasId":"n1"}""")
        assertNull(FinCanvasManager.getInstance(run.activity).getCanvas("n1"))
    }

    @Test
    fun legacyDrawingPaintsColoursGradientsTransformsTextAndImages() {
        val source = File(run.activity.mAppConfig.getMiniAppSourcePath(run.app))
        // A solid blue 4 by 4 PNG, used both by drawImage and as a repeat pattern.
        File(source, "img/b.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        insert("c2", width = 80)
        draw("c2", """[${fill("""["normal",[255,0,0,255]]""", 0, 0, 10, 10)},
            ${fill("""["linear",[20,0,30,0],[[0,[0,0,255,255]],[1,[0,255,0,255]]]]""", 20, 0, 20, 10)},
            {"method":"save","data":[]},{"method":"translate","data":[0,15]},{"method":"scale","data":[2,2]},
            ${fill("""["normal",[0,0,0,255]]""", 0, 0, 5, 5)},
            {"method":"restore","data":[]},
            {"method":"setFontSize","data":[12]},{"method":"fillText","data":["W",10,28]},
            {"method":"drawImage","data":["img/b.png",30,20,8,8]},${fill("""["pattern","img/b.png","repeat"]""", 22, 12, 6, 6)},
            {"method":"setFillStyle","data":["normal",[255,0,255,255]]},{"method":"fillPath","data":[{"method":"moveTo","data":[50,0]},
            {"method":"arcTo","data":[80,0,80,30,10]},{"method":"arcTo","data":[80,30,40,30,10]},{"method":"arcTo","data":[40,30,40,0,10]},
            {"method":"arcTo","data":[40,0,80,0,10]},{"method":"closePath","data":[]}]}]""")
        assertTrue(pageJs().contains("drawCanvas:ok"))
        // The first frame shows the pattern's placeholder and starts loading its image.
        pixels(page.findViewWithTag("c2"))
        letImagesLoad()
        val bitmap = pixels(page.findViewWithTag("c2"))
        assertEquals(Color.RED, bitmap.getPixel(5, 5))
        // The gradient runs from x 20 to 30, blue to green: x 21 is near its blue start, and x 31,
        // past its end, keeps green.
        assertTrue(Color.blue(bitmap.getPixel(21, 5)) > 200 && Color.green(bitmap.getPixel(31, 5)) > 200)
        // Translate 0,15 then scale 2 turns the 5 by 5 rect into x 0..10, y 15..25; (2,27) lies
        // below it and stays empty.
        assertEquals(Color.BLACK, bitmap.getPixel(8, 22))
        assertEquals(0, bitmap.getPixel(2, 27))
        // The corners of the 40..80 by 0..30 box stay empty because the arcTo calls round them
        // with radius 10, while the edge points below are filled.
        assertEquals(listOf(0, 0, 0, 0), listOf(bitmap.getPixel(41, 1), bitmap.getPixel(78, 1), bitmap.getPixel(78, 28), bitmap.getPixel(41, 28)))
        assertTrue(listOf(60 to 15, 60 to 1, 41 to 15, 60 to 28, 78 to 15).all { (x, y) -> bitmap.getPixel(x, y) == Color.MAGENTA })
        // The W drawn at 10,28 leaves at least one visible pixel in this box.
        assertTrue((10 until 22).any { x -> (17 until 28).any { y -> Color.alpha(bitmap.getPixel(x, y)) > 0 } })
        // (33,23) is in the image drawn at 30,20 with size 8, and (25,15) is in the pattern rect
        // at 22,12 with size 6.
        assertEquals(listOf(Color.BLUE, Color.BLUE), listOf(bitmap.getPixel(33, 23), bitmap.getPixel(25, 15)))

        insert("c6")
        // translate 10 then scale 2 maps the rect to x 10..20, y 0..10: (12,2) is inside and
        // (22,2) outside.
        draw("c6", """[{"method":"translate","data":[10,0]},{"method":"transform","data":[2,0,0,2,0,0]},${fill("""["normal",[0,0,0,255]]""", 0, 0, 5, 5)}]""")
        val transformed = pixels(page.findViewWithTag("c6"))
        assertEquals(listOf(Color.BLACK, 0), listOf(transformed.getPixel(12, 2), transformed.getPixel(22, 2)))
    }

    @Test
    fun arcsDashesAndCompositingFollowTheCanvasRules() {
        insert("c7", width = 60)
        draw("c7", """[{"method":"setFillStyle","data":["normal",[0,0,0,255]]},{"method":"fillPath","data":[{"method":"moveTo","data":[10,10]},
            {"method":"arc","data":[10,10,8,1.5707963267948966,0,false]},{"method":"closePath","data":[]}]},
            {"method":"setStrokeStyle","data":["normal",[0,0,0,255]]},{"method":"setLineWidth","data":[2]},
            {"method":"setLineDash","data":[[5],0]},{"method":"strokePath","data":[{"method":"moveTo","data":[20,25]},{"method":"lineTo","data":[60,25]}]},
            {"method":"setLineDash","data":[[],0]},{"method":"strokePath","data":[{"method":"moveTo","data":[20,29]},{"method":"lineTo","data":[60,29]}]},
            ${fill("""["normal",[255,0,0,255]]""", 40, 0, 10, 10)},{"method":"setGlobalCompositeOperation","data":["unknown"]},
            ${fill("""["normal",[0,0,255,128]]""", 40, 0, 10, 10)}]""")
        val bitmap = pixels(page.findViewWithTag("c7"))
        // Clockwise from a quarter turn back to 0 goes three quarters round, not back the short way.
        assertEquals(listOf(Color.BLACK, 0), listOf(bitmap.getPixel(6, 6), bitmap.getPixel(14, 14)))
        // A dash of 5 on y 25 from x 20 draws 20..25 and skips 25..30, so x 22 is ink and x 27 a
        // gap; the empty dash list makes the y 29 line solid.
        assertEquals(listOf(Color.BLACK, 0, Color.BLACK), listOf(bitmap.getPixel(22, 24), bitmap.getPixel(27, 24), bitmap.getPixel(27, 28)))
        val blended = bitmap.getPixel(45, 5)
        // The unknown operation is answered by source-over blending, so half-alpha blue over red
        // gives about 127 red and 128 blue at full alpha.
        assertTrue(Integer.toHexString(blended), Color.alpha(blended) == 255 && Color.red(blended) > 100 && Color.blue(blended) > 100)
    }

    @Test
    fun legacyCanvasIsReadWrittenMeasuredAndExported() {
        insert("c3")
        draw("c3", "[${fill("""["normal",[255,0,0,255]]""", 0, 0, 10, 10)}]")
        val data = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"c3","method":"getImageData","data":{"x":0,"y":0,"width":2,"height":1}}""")!!)
            .getJSONObject("data")
        assertEquals(2, data.getInt("width"))
        // Two red pixels from 0,0, in the bitmap buffer's byte layout, base64 encoded.
        assertArrayEquals(bytes(Color.RED, 2), Base64.decode(data.getString("data"), Base64.NO_WRAP))

        val green = Base64.encodeToString(bytes(Color.GREEN, 1), Base64.NO_WRAP)
        // One green pixel is put at 20,20 and then seen on screen.
        assertTrue(pageSync("drawCanvasSync", """{"canvasId":"c3","method":"putImageData","data":{"x":20,"y":20,"imgData":{"width":1,"height":1,"data":"$green"}}}""")!!.contains(":ok"))
        assertEquals(Color.GREEN, pixels(page.findViewWithTag("c3")).getPixel(20, 20))

        val width = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"c3","method":"measureText","data":{"text":"abc"}}""")!!)
            .getJSONObject("data").getDouble("width")
        val fontWidth = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"c3","method":"measureText","data":{"text":"abc","font":"bold 20px sans-serif"}}""")!!)
            .getJSONObject("data").getDouble("width")
        // Bold 20px text must measure wider than the default font.
        assertTrue(width > 0 && fontWidth > width)
        // Leaving out width and height fails with its own message.
        assertTrue(pageSync("drawCanvasSync", """{"canvasId":"c3","method":"getImageData","data":{"x":0}}""")!!.contains("No width or height"))
        assertEquals("""{"errMsg":"drawCanvasSync:fail getImageData - canvas not found"}""", pageSync("drawCanvasSync", """{"canvasId":"none","method":"getImageData","data":{"x":0,"y":0,"width":2,"height":1}}"""))
        pageInvoke("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"none"}""")
        assertTrue(pageJs(), pageJs().contains("invokeCanvasApi:fail canvas not found"))

        // A 10 by 10 source region, all red, scaled to 5 by 5, so the saved image's (2,2) is red.
        pageInvoke("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c3","fileType":"png","width":10,"height":10,"destWidth":5,"destHeight":5}""")
        waitForJs("tempFilePath")
        val name = JSONObject(pageJs().substringAfter(",").removeSuffix(")")).getString("tempFilePath").removePrefix("finfile://")
        val file = File(com.syvonix.lib.applet.appletdir.AppletTempDirProvider.createByAppConfig(run.activity, run.activity.mAppConfig).getDirForWrite(), name)
        val saved = android.graphics.BitmapFactory.decodeFile(file.path)
        assertEquals(5, saved.width)
        assertEquals(Color.RED, saved.getPixel(2, 2))
    }

    @Test
    fun offscreenCanvasesDrawReadAndExportThroughTheNativeRegistry() {
        pageInvoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"o1","width":20,"height":10}""")
        assertTrue(pageJs().contains("invokeCanvasApi:ok"))
        // An offscreen canvas takes the same drawCanvas and drawCanvasSync calls, found by its
        // canvasId.
        draw("o1", "[${fill("""["normal",[255,0,0,255]]""", 0, 0, 5, 5)}]")
        assertTrue(pageJs().contains("drawCanvas:ok"))
        val data = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"o1","method":"getImageData","data":{"x":0,"y":0,"width":1,"height":1}}""")!!)
            .getJSONObject("data")
        assertArrayEquals(bytes(Color.RED, 1), Base64.decode(data.getString("data"), Base64.NO_WRAP))
        val url = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"o1","method":"toDataURL","data":["image/png"]}""")!!).getString("data")
        assertTrue(url.startsWith("data:image/png;base64,"))
        pageInvoke("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"o1","fileType":"jpg"}""")
        // A jpg export gets a temp name made of tmp_, digits and .jpg.
        assertTrue(pageJs(), Regex("tmp_\\d+\\.jpg").containsMatchIn(pageJs()))
        pageInvoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":""}""")
        assertTrue(pageJs().contains("canvasId is null or empty"))
    }

    @Test
    fun putImageDataOnAnOffscreenCanvasIsReadBackByGetImageData() {
        pageInvoke("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"o2","width":20,"height":10}""")
        val green = Base64.encodeToString(bytes(Color.GREEN, 2), Base64.NO_WRAP)
        // dirtyX 1 skips the image's first column, so (3,2) stays empty and only (4,2) turns
        // green, as the read-back bytes show.
        assertTrue(pageSync("drawCanvasSync", """{"canvasId":"o2","method":"putImageData","data":{"x":3,"y":2,"dirtyX":1,"imgData":{"width":2,"height":1,"data":"$green"}}}""")!!.contains(":ok"))
        val data = JSONObject(pageSync("drawCanvasSync", """{"canvasId":"o2","method":"getImageData","data":{"x":3,"y":2,"width":2,"height":1}}""")!!)
            .getJSONObject("data")
        assertArrayEquals(bytes(0, 1) + bytes(Color.GREEN, 1), Base64.decode(data.getString("data"), Base64.NO_WRAP))
    }

    @Test
    @Config(shadows = [ShadowBitmapSurfaceView::class])
    fun onscreenCanvasDrawsOnItsSurfaceAndRedrawsWhenItChanges() {
        insert("n2", newKind = true)
        val view = FinCanvasManager.getInstance(run.activity).getCanvas("n2") as OnscreenCanvas2D
        val surface = Shadow.extract<ShadowBitmapSurfaceView>(view)
        draw("n2", "[${fill("""["normal",[255,0,0,255]]""", 0, 0, 5, 5)}]")
        // Drawing reaches the surface at once: the rect is red and the rest white.
        assertEquals(Color.RED, surface.bitmap.getPixel(2, 2))
        assertEquals(Color.WHITE, surface.bitmap.getPixel(20, 20))
        surface.bitmap.eraseColor(0)
        // Clearing the bitmap and then reporting a 40 by 30 surface change makes the canvas redraw
        // its last content.
        surface.surfaceHolder.emitSurfaceChanged(0, 40, 30)
        assertEquals(Color.RED, surface.bitmap.getPixel(2, 2))
    }

    @Test
    fun sameLayerCanvasRegistersOnItsSurfaceDrawsThereAndFollowsItsRect() {
        val canvas = X5WebViewExtension.of(page.pageWebView).embed("canvas", mapOf("data" to """{"canvasId":"s1","position":{"width":20,"height":10}}"""), Rect(0, 0, 20, 10))!!
        run.idle()
        // A same-layer insert answers on onTongcengWidgetInsert_ with its canvasId.
        assertTrue(pageJs(), pageJs().contains("'onTongcengWidgetInsert_s1',{\"errMsg\":\"insertCanvas:ok\"}"))
        val client = FinCanvasManager.getInstance(run.activity).getCanvas("s1") as SurfaceWidgetClient
        // The registry holds the same client that the embedded widget uses.
        assertSame(canvas.client, client)
        draw("s1", "[${fill("""["normal",[255,0,0,255]]""", 0, 0, 5, 5)}]")
        // Drawing lands on the widget's layer bitmap.
        assertEquals(Color.RED, canvas.layer.getPixel(1, 1))
        val density = run.activity.resources.displayMetrics.density
        client.onRectChanged(Rect(0, 0, 30, 15))
        // Rect sides are logical units: 30 gives a physical width of 30 times density and a
        // logical width of 30.
        assertEquals((30 * density).toInt(), client.physicalSize.width)
        assertEquals(30f, client.logicSize.width, 0.5f)
        canvas.remove()
        // Removing the widget unregisters the canvas.
        assertNull(FinCanvasManager.getInstance(run.activity).getCanvas("s1"))
    }

    @Test
    fun drawResultsAreAnsweredInCallOrderAndReserveKeepsEarlierDrawing() {
        insert("c4")
        pageInvoke("drawCanvas", "{}")
        // With no sync call waiting, an empty async drawCanvas fails.
        assertTrue(pageJs().contains("drawCanvas:fail"))
        pageSync("drawCanvas", "{}")
        draw("c4", "[${fill("""["normal",[255,0,0,255]]""", 0, 0, 5, 5)}]")
        // Answers come in call order. This async call answers the empty sync call made first,
        // hence canvasId is null, and the next one answers c4's draw.
        assertTrue(pageJs().contains("canvasId is null"))
        pageInvoke("drawCanvas", "{}")
        assertTrue(pageJs().contains("drawCanvas:ok"))

        draw("c4", "[${fill("""["normal",[0,0,255,255]]""", 20, 0, 5, 5)}]", reserve = true)
        var bitmap = pixels(page.findViewWithTag("c4"))
        // reserve true keeps the earlier red rect beside the new blue one; without it the canvas
        // is cleared first.
        assertEquals(listOf(Color.RED, Color.BLUE), listOf(bitmap.getPixel(2, 2), bitmap.getPixel(22, 2)))
        draw("c4", "[${fill("""["normal",[0,0,255,255]]""", 20, 0, 5, 5)}]")
        bitmap = pixels(page.findViewWithTag("c4"))
        assertEquals(listOf(0, Color.BLUE), listOf(bitmap.getPixel(2, 2), bitmap.getPixel(22, 2)))
    }

    @Test
    fun canvasMethodAnswersWhatThePageScriptGives() {
        val result = pageSync("canvasMethod", """{"method":"toDataURL","canvasId":"w1"}""") {
            // Once the page receives the custom_event_canvasMethod script, its callback is
            // answered; the sync call's result then wraps that answer under data.
            if (pageJs().startsWith("FinChatJSBridge.subscribeHandler('custom_event_canvasMethod',{\"method\":\"toDataURL\"")) {
                shadowOf(page.pageWebView).lastEvaluatedJavascriptCallback?.onReceiveValue("""{"url":"data:x"}""")
            }
        }
        assertEquals("data:x", JSONObject(result!!).getJSONObject("data").getString("url"))
    }
}
