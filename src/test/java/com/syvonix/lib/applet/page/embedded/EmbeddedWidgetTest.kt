/*
 * Robolectric tests for same-layer widgets, where the X5 extension embeds video, video-controller,
 * map and live-pusher tags into a page. Each test checks that the matching native component is
 * created, is bound to the widget's Surface, talks to the page through evaluated JavaScript, and
 * is torn down when the widget is removed. The applet config maps the live-pusher page to the
 * Pusher class below, whose Renderer records the surface it receives in a companion field. The X5
 * core version is raised before any property is built and reset to 0 after each test.
 */
package com.syvonix.lib.applet.page.embedded

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.IRendererView
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.page.PauseVideoAction
import com.syvonix.lib.applet.page.embedded.video.VideoControllerEmbeddedClient
import com.syvonix.lib.applet.page.embedded.video.VideoPlayerEmbeddedClient
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.widget.OnDrawListenLayout
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.X5WebViewExtension
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xhdpi")
class EmbeddedWidgetTest {

    /**
     * This block sits before the property declarations, and Kotlin runs init blocks and
     * initializers in declaration order, so the run, page and X5 extension below are all built
     * with core version 1.
     */
    init {
        QbSdk.coreVersion = 1
    }

    /**
     * Registers Pusher by class name as the implementation behind the live-pusher native view used
     * in the pusher test.
     */
    private val run = AppletRun(FinAppConfig().apply { pages = mapOf("live-pusher" to Pusher::class.java.name) })
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore

    /** The X5 engine drawing the page, which lays out the page's same-layer tags. */
    private val x5 = X5WebViewExtension.of(page.pageWebView)

    @After
    fun noX5() {
        QbSdk.coreVersion = 0
    }

    /**
     * Idles the run first so queued work, including JavaScript sent to the page web view, has
     * executed; returns an empty string when nothing was evaluated.
     */
    private fun pageJs(): String {
        run.idle()
        return shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()
    }

    @Test
    fun sameLayerVideoGetsAPlayerWhoseEventsThePageHearsDrawsItsControlsAndTakesTouches() {
        // Both tags carry the same player id e1, so the controller and the video attach to one
        // player.
        val attributes = mapOf("video-player-id" to "e1", "data" to """{"videoPlayerId":"e1"}""")
        val controls = x5.embed("video-controller", attributes, Rect(0, 0, 160, 90))!!
        val video = x5.embed("video", attributes, Rect(0, 0, 160, 90))!!
        run.idle()
        assertTrue(run.lastJs, run.lastJs.contains("""insertVideoPlayer""") && run.lastJs.contains(""""sameLayer":true"""))
        // Advances the run's clock by 1000 ms before the player is read back from the video
        // client.
        run.idleFor(1000)
        val player = (video.client as VideoPlayerEmbeddedClient).getVideoPlayer()!!
        assertSame(page.videoPlayerContainer.getPlayer("e1"), player)
        assertSame(player, (controls.client as VideoControllerEmbeddedClient).videoPlayer)
        var bound: Surface? = null
        // No idling happens before the assertion below, so a listener registered after binding is
        // called at once with the surface already held.
        player.setOnSurfaceAvailable { bound = it }
        assertSame(video.surface, bound)

        // The service plays a source in the player.
        val url = "http://127.0.0.1/e1.mp4"
        // Gives the source a 3000 ms duration in Robolectric's media shadow, which the metadata
        // event reports as duration 3 in seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The player service is looked up by app id, page core id and player id.
        val service = PlayerServiceManager.getPlayerContext("app1", page.pageCoreId, "e1")!!.videoPlayer
        service.setDataSource(url)
        service.prepare()
        assertTrue(pageJs(), pageJs().endsWith("""'custom_event_onVideoEvent',{"eventName":"onVideoLoadedMetaData","width":0,"height":0,"duration":3,"videoPlayerId":"e1"})"""))
        service.start()
        // After 250 ms of playback, the time-update event reports currentTime 0.25.
        run.idleFor(250)
        assertTrue(pageJs(), pageJs().contains(""""eventName":"onVideoTimeUpdate","duration":3,"currentTime":0.25"""))
        PauseVideoAction("e1", page.path).invoke(page.videoPlayerContainer)
        assertTrue(pageJs(), pageJs().endsWith("""'custom_event_onVideoEvent',{"eventName":"onVideoPause","videoPlayerId":"e1"})"""))

        val touches = mutableListOf<Float>()
        player.controller!!.setOnTouchListener { _, event -> touches += event.x; true }
        // A touch at x 300 on the controller widget reaches the controller view at x 150, half the
        // widget coordinate.
        assertTrue(controls.touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 40f, 0)))
        run.idle()
        assertEquals(listOf(150f), touches)

        video.remove()
        assertTrue(pageJs().endsWith("""'onTongcengWidgetDestroy_e1',{"viewId":"e1"})"""))
        // After removal the page gets the destroy event, and a newly registered listener hears no
        // surface, so the player no longer holds one.
        bound = null
        player.setOnSurfaceAvailable { bound = it }
        assertEquals(null, bound)
    }

    @Test
    fun mapIsInsertedByTheHostAndDrawnOnTheWidgetSurface() {
        val context = run.activity
        // Plain canvas for the normal frame; any other canvas the map view draws on comes from the
        // widget surface.
        val frameCanvas = Canvas(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888))
        var surfaceDraws = 0
        val mapView = object : View(context) {
            override fun draw(canvas: Canvas) {
                if (canvas !== frameCanvas) surfaceDraws++
                super.draw(canvas)
            }
        }
        val layout = OnDrawListenLayout(context).apply { addView(mapView) }
        // Acts as the host: on insertNativeMap it adds a container tagged m1, wrapping the layout,
        // to the page's map layout.
        EventHelper.subscribeHandler("insertNativeMap", null, object : FinEventHandler {
            override fun customInvoke(event: String, param: Any?): Any? {
                page.mapLayout.addView(FrameLayout(context).apply { tag = "m1"; addView(layout) })
                return null
            }
        }, "host-map")
        val map = x5.embed("map", mapOf("map-id" to "m1", "map" to "{}", "data" to "{}"), Rect(0, 0, 25, 25))!!
        // The page receives the event name that EmbeddedManager derives for m1, carrying the view
        // id.
        assertTrue(pageJs().endsWith("""'${EmbeddedManager.getEventName("m1")}',{"viewId":"m1"})"""))
        assertSame(map.surface, page.embeddedManager.getSurface(EmbeddedManager.getSurfaceKey("m1")))
        layout.measure(50, 50)
        layout.layout(0, 0, 50, 50)
        layout.draw(frameCanvas)
        // Drawing one frame to frameCanvas also produces exactly one draw of mapView onto another
        // canvas, the widget surface.
        assertEquals(1, surfaceDraws)
        map.remove()
        // Removing the widget drops its surface from the embedded manager.
        assertEquals(null, page.embeddedManager.getSurface(EmbeddedManager.getSurfaceKey("m1")))
    }

    @Test
    fun livePusherIsShownAndRendersIntoTheWidgetSurface() {
        // The native view p1 is inserted as same-layer before its tag is embedded; the tag names
        // it through nativeViewId in its data attribute.
        page.page.nativeViews.insert(ShowNativeViewParams("p1", "live-pusher", emptyMap(), sameLayer = true))
        val pusher = x5.embed("live-pusher", mapOf("data" to """{"nativeViewId":"p1","type":"live-pusher"}"""), Rect(0, 0, 40, 30))!!
        assertTrue(run.lastJs.contains("showLivePusher") && run.lastJs.contains(""""sameLayer":true"""))
        run.idle()
        // Renderer received the widget's surface through setSurface, and destroySurface clears it
        // again on remove.
        assertSame(pusher.surface, Renderer.surface)
        pusher.remove()
        assertEquals(null, Renderer.surface)
        assertTrue(pageJs().endsWith("""'onTongcengWidgetDestroy_p1',{"viewId":"p1"})"""))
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
            /**
             * Kept in the companion so the test can read what the view was given without holding
             * the created view; the value is shared across tests.
             */
            var surface: Surface? = null
        }
    }

    /**
     * Event-handler methods that Pusher does not override are delegated to the proxy handler.
     */
    class Pusher : ILivePusher, ILivePusher.EventHandler by handler {
        override fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: ILivePusher.Callback): View = Renderer(context)
        /**
         * Returns the pusher itself, so events go through the delegated proxy.
         */
        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler = this
        override fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View) {}
        override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {}

        companion object {
            /**
             * Dynamic proxy that answers every interface call with null.
             */
            val handler = Proxy.newProxyInstance(ILivePusher.EventHandler::class.java.classLoader, arrayOf(ILivePusher.EventHandler::class.java)) { _, _, _ -> null } as ILivePusher.EventHandler
        }
    }
}
