package com.syvonix.lib.applet.page.embedded

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.page.embedded.video.LivePusherEmbeddedClient
import com.syvonix.lib.applet.page.map.MapViewPage
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class EmbeddedWidgetTest {

    private val run = AppletRun(FinAppConfig().apply { pages = mapOf("live-pusher" to Pusher::class.java.name) })
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore
    private val widget = object : IEmbeddedWidget {}

    private fun pageJs(): String {
        run.idle()
        return shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()
    }

    @Test
    fun sameLayerVideoBindsTheWidgetSurfaceDrawsItsControlsTakesTouchesAndTellsItsDestroy() {
        val clients = page.embeddedManager.getVideoClientsManager()
        val params = mapOf("video-player-id" to "e1", "data" to """{"videoPlayerId":"e1"}""")
        val controller = clients.createVideoControllerClient(page.embeddedManager, page, params, widget)!!
        val client = clients.createVideoPlayerClient(page, params, widget)!!
        run.idle()
        assertTrue(run.lastJs, run.lastJs.contains("""insertVideoPlayer""") && run.lastJs.contains(""""sameLayer":true"""))
        controller.onSurfaceCreated(Surface(SurfaceTexture(0)))
        assertTrue(controller.drawClient())

        PlayerServiceManager.obtainPlayerContext("app1", page.pageCoreId, "e1") {
            setPlayer(VideoPlayerContainer(page).getPlayer("e1"))
        }
        run.idleFor(20)
        val player = client.getVideoPlayer()!!
        assertSame(player, controller.videoPlayer)
        val surface = Surface(SurfaceTexture(1))
        client.onSurfaceCreated(surface)
        run.idleFor(1000)
        var bound: Surface? = null
        player.setOnSurfaceAvailable { bound = it }
        assertSame(surface, bound)

        val touches = mutableListOf<Float>()
        player.controller!!.setOnTouchListener { _, event -> touches += event.x; true }
        assertTrue(controller.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 40f, 0)))
        run.idle()
        assertEquals(listOf(150f), touches)

        client.onDestroy()
        assertTrue(pageJs().endsWith("""'onTongcengWidgetDestroy_e1',{"viewId":"e1"})"""))
        bound = null
        player.setOnSurfaceAvailable { bound = it }
        assertEquals(null, bound)
    }

    @Test
    fun mapIsInsertedByTheHostAndDrawnOnTheWidgetSurface() {
        val context = run.activity
        val frameCanvas = Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))
        var surfaceDraws = 0
        val mapView = object : View(context) {
            override fun draw(canvas: Canvas) {
                if (canvas !== frameCanvas) surfaceDraws++
                super.draw(canvas)
            }
        }
        val layout = OnDrawListenLayout(context).apply { addView(mapView) }
        EventHelper.subscribeHandler("insertNativeMap", null, object : FinEventHandler {
            override fun customInvoke(event: String, param: Any?): Any? {
                page.mapLayout.addView(FrameLayout(context).apply { tag = "m1"; addView(layout) })
                return null
            }
        }, "host-map")
        val map = MapViewPage(page, mapOf("map-id" to "m1", "map" to "{}", "data" to "{}"), widget)
        val surface = Surface(SurfaceTexture(2))
        map.onSurfaceCreated(surface)
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("m1")}',{"viewId":"m1"})"""))
        assertSame(surface, page.embeddedManager.getSurface(EmbeddedManager.getSurfaceKey("m1")))
        layout.measure(50, 50)
        layout.layout(0, 0, 50, 50)
        layout.draw(frameCanvas)
        assertEquals(1, surfaceDraws)
        map.onDestroy()
        assertEquals(null, page.embeddedManager.getSurface(EmbeddedManager.getSurfaceKey("m1")))
    }

    @Test
    fun livePusherIsShownAndRendersIntoTheWidgetSurface() {
        page.page.nativeViews.insert(ShowNativeViewParams("p1", "live-pusher", emptyMap(), sameLayer = true))
        val client = LivePusherEmbeddedClient(page, mapOf("data" to """{"nativeViewId":"p1","type":"live-pusher"}"""), widget)
        run.idle()
        assertTrue(run.lastJs.contains("showLivePusher") && run.lastJs.contains(""""sameLayer":true"""))
        val surface = Surface(SurfaceTexture(3))
        client.onSurfaceCreated(surface)
        run.idle()
        assertSame(surface, Renderer.surface)
        client.onSurfaceDestroyed(surface)
        run.idle()
        assertEquals(null, Renderer.surface)
        assertFalse(client.viewId.isNullOrEmpty())
    }

    /** The host's pusher view, rendering into the surface it is given. */
    class Renderer(context: Context) : View(context), IRendererView {
        override fun setSurface(surface: Surface) {
            Renderer.surface = surface
        }

        override fun destroySurface(surface: Surface) {
            Renderer.surface = null
        }

        companion object {
            var surface: Surface? = null
        }
    }

    class Pusher : ILivePusher, ILivePusher.EventHandler by handler {
        override fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: ILivePusher.Callback): View = Renderer(context)
        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler = this
        override fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View) {}
        override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {}

        companion object {
            val handler = Proxy.newProxyInstance(ILivePusher.EventHandler::class.java.classLoader, arrayOf(ILivePusher.EventHandler::class.java)) { _, _, _ -> null } as ILivePusher.EventHandler
        }
    }
}
