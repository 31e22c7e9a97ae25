/*
 * Robolectric tests for audio, voice, image info and live pusher bridge events. players registers
 * media info for each source on ShadowMediaPlayer and collects every MediaPlayer the code creates,
 * so the tests read player states in creation order. Image info is fetched from a local HttpServer
 * serving a 3×2 PNG. The live pusher test installs Pusher as the host view through the config's
 * pages map, and it reads what the view receives from Pusher's static fields.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.view.View
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MediaApisTest {

    /**
     * Encoded once on first use, these 3×2 PNG bytes are shared by the server and by the package
     * image file.
     */
    private val png by lazy {
        ByteArrayOutputStream().also { Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** A server on 127.0.0.1 answering every path with [png]. */
    private fun imageServer() = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The / context catches every path that no longer prefix claims, and sends the PNG with
        // its exact length.
        createContext("/") { ex ->
            ex.responseHeaders.add("Content-Type", "image/png")
            ex.sendResponseHeaders(200, png.size.toLong())
            ex.responseBody.use { it.write(png) }
        }
        // HttpServer picks the longest matching prefix, so /missing.png lands here and gets a 404
        // with a nine-byte body.
        createContext("/missing") { ex ->
            ex.sendResponseHeaders(404, 9)
            ex.responseBody.use { it.write("not found".toByteArray()) }
        }
        start()
    }

    /** The shadows of the media players the run creates, in order. */
    private fun players(vararg sources: String): MutableList<MediaPlayer> {
        // Each source gets a 5000 ms duration and no preparation delay, so the shadow can prepare
        // it at once.
        sources.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), MediaInfo(5000, 0)) }
        val players = mutableListOf<MediaPlayer>()
        // The returned list is live: each player the code creates later is appended to it.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        return players
    }

    private val MediaPlayer.state get() = shadowOf(this).state

    @Test
    fun innerAudioPlaysPausesSeeksAndStopsByContextId() {
        val run = AppletRun()
        // No server sits behind this URL, because the shadow plays from the registered media info.
        val url = "http://127.0.0.1/a.mp3"
        val players = players(url)
        val ok = """{"errMsg":"innerAudio:ok"}"""
        assertEquals(ok, run.call("innerAudio", """{"method":"create","innerAudioContextId":"a1","data":{"src":"$url"}}"""))
        // Creating the context already prepares its player.
        assertEquals(State.PREPARED, players.single().state)
        assertEquals(ok, run.call("innerAudio", """{"method":"play","innerAudioContextId":"a1","data":{"src":"$url","loop":true}}"""))
        assertEquals(State.STARTED, players.single().state)
        assertTrue(players.single().isLooping)
        // Positions are given in seconds, so 2.5 becomes 2500 ms.
        run.call("innerAudio", """{"method":"seek","innerAudioContextId":"a1","data":{"position":2.5}}""")
        assertEquals(2500, players.single().currentPosition)
        run.call("innerAudio", """{"method":"pause","innerAudioContextId":"a1"}""")
        assertEquals(State.PAUSED, players.single().state)
        assertEquals(ok, run.call("innerAudio", """{"method":"destroy","innerAudioContextId":"a1"}"""))
        // destroy releases the player, which leaves it in END.
        assertEquals(State.END, players.single().state)
        // An unknown method answers a bare fail.
        assertEquals("""{"errMsg":"innerAudio:fail"}""", run.call("innerAudio", """{"method":"rewind","innerAudioContextId":"a1"}"""))
        // Without innerAudioContextId, the error message ends with the empty id.
        assertEquals("""{"errMsg":"innerAudioContextId is "}""", run.call("innerAudio", """{"method":"play","data":{}}"""))
        assertEquals("""{"errMsg":"setInnerAudioOption:ok"}""", run.call("setInnerAudioOption", """{"speakerOn":false}"""))
    }

    @Test
    fun oneVoicePlaysAtATimeUntilItsDurationEnds() {
        val run = AppletRun()
        // Derives the temp directory from the path of a dummy finfile name, so the registered
        // sources match the paths playVoice opens.
        val dir = run.activity.mAppConfig.getLocalFileAbsolutePath(run.app, "finfile://tmp_x").substringBeforeLast('/')
        val players = players("$dir/tmp_v1.amr", "$dir/tmp_v2.amr")
        // A missing duration is rejected before any player is made.
        assertEquals("""{"errMsg":"duration invalid"}""", run.call("playVoice", """{"filePath":"finfile://tmp_v1.amr"}"""))
        assertEquals("""{"errMsg":"playVoice:ok"}""", run.call("playVoice", """{"filePath":"finfile://tmp_v1.amr","duration":1000}"""))
        assertEquals(State.STARTED, players.last().state)
        run.call("playVoice", """{"filePath":"finfile://tmp_v2.amr","duration":1000}""")
        // Starting a second voice ends the first player and starts a new one, so only one voice
        // plays at a time.
        assertEquals(listOf(State.END, State.STARTED), players.takeLast(2).map { it.state })
        assertEquals("""{"errMsg":"pauseVoice:ok"}""", run.call("pauseVoice"))
        assertEquals(State.PAUSED, players.last().state)
        // Playing the paused file again leaves the newest player started.
        run.call("playVoice", """{"filePath":"finfile://tmp_v2.amr","duration":1000}""")
        assertEquals(State.STARTED, players.last().state)
        // After 1000 ms the player ends, following the duration given to playVoice and not the
        // 5000 ms media length.
        run.idleFor(1000)
        assertEquals(State.END, players.last().state)
        assertEquals("""{"errMsg":"stopVoice:ok"}""", run.call("stopVoice"))
        // A second stopVoice in a row fails.
        assertEquals("""{"errMsg":"stopVoice:fail"}""", run.call("stopVoice"))
        // The audio source list begins with auto, mic and camcorder.
        assertTrue(run.call("getAvailableAudioSources")!!.contains(""""audioSources":["auto","mic","camcorder""""))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imageInfoOfNetworkFinfileAndPackageImages() {
        val run = AppletRun()
        val server = imageServer()
        // The network image is downloaded, and its info includes a temp finfile path.
        val net = JSONObject(run.call("getImageInfo", """{"src":"http://127.0.0.1:${server.address.port}/a.png"}""", 5000)!!)
        assertEquals("""{"errMsg":"getImageInfo:fail"}""", run.call("getImageInfo", """{"src":"http://127.0.0.1:${server.address.port}/missing.png"}""", 5000))
        server.stop(0)
        // The server's 3×2 PNG reports type png and orientation up.
        assertEquals(listOf(3, 2, "png", "up"), listOf(net.getInt("width"), net.getInt("height"), net.getString("type"), net.getString("orientation")))
        val temp = net.getString("path")
        assertTrue(temp, temp.matches(Regex("finfile://tmp_\\w+\\.png")))
        // The returned temp path works as a src in turn.
        assertEquals(3, JSONObject(run.call("getImageInfo", """{"src":"$temp"}""")!!).getInt("width"))
        File(run.activity.mAppConfig.getMiniAppSourcePath(run.app), "img").mkdirs()
        File(run.activity.mAppConfig.getMiniAppSourcePath(run.app), "img/b.png").writeBytes(png)
        // A package path with a leading slash is answered with that path unchanged.
        val local = JSONObject(run.call("getImageInfo", """{"src":"/img/b.png"}""")!!)
        assertEquals(listOf(2, "/img/b.png"), listOf(local.getInt("height"), local.getString("path")))
        val notFound = """{"errMsg":"getImageInfo:fail file not found"}"""
        // A path containing .. is refused even though it resolves to an existing file.
        assertEquals(notFound, run.call("getImageInfo", """{"src":"img/../img/b.png"}"""))
        assertEquals(notFound, run.call("getImageInfo", """{"src":"finfile://tmp_none.png"}"""))
    }

    /** A host's live pusher: its start task answers, its events go through [callback]. */
    class Pusher : ILivePusher, ILivePusher.EventHandler by handler {
        override fun onCreateLivePusher(context: Context, params: LivePusherParams, showParams: ShowNativeViewParams, callback: ILivePusher.Callback): View? {
            // Kept in the companion so the test can fire state changes after the view exists.
            Pusher.callback = callback
            url = params.url
            return View(context)
        }

        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): ILivePusher.EventHandler = this
        override fun onUpdateLivePusher(context: Context, params: LivePusherParams?, showParams: ShowNativeViewParams, view: View) {}
        override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {}
        /**
         * Answers started with data's bgm, and throws if data or bgm is missing.
         */
        override fun livePusherStart(data: Map<String, Any>?, callback: INativeView.ICallback) = callback.onSuccess(mapOf("started" to data!!["bgm"]!!))

        companion object {
            var callback: ILivePusher.Callback? = null
            var url: String? = null
            val handler = Proxy.newProxyInstance(ILivePusher.EventHandler::class.java.classLoader, arrayOf(ILivePusher.EventHandler::class.java)) { _, _, _ -> null } as ILivePusher.EventHandler
        }
    }

    @Test
    fun livePusherTasksReachTheHostViewNamedInPages() {
        // pages maps the live-pusher view type to Pusher's class name, and the page builds the
        // view from that name.
        val run = AppletRun(FinAppConfig().apply { pages = mapOf("live-pusher" to Pusher::class.java.name) })
        val page = run.activity.getCurrentPage()!!
        // Inserting the native view creates the pusher, which records the url from the params.
        page.nativeViews.insert(ShowNativeViewParams("p1", "live-pusher", mapOf("url" to "rtmp://127.0.0.1/live")))
        assertEquals("rtmp://127.0.0.1/live", Pusher.url)
        val task = """{"nativeViewId":"p1","eventName":"livePusherStart","data":{"bgm":"a"}}"""
        assertEquals("""{"started":"a","errMsg":"invokeLivePusherTask:ok"}""", run.call("invokeLivePusherTask", task))
        // Both task events reach the same handler and answer its map plus their own errMsg.
        assertEquals("""{"started":"a","errMsg":"invokeNativeViewTask:ok"}""", run.call("invokeNativeViewTask", task))
        // A view id with no view gets no synchronous answer.
        assertNull(run.call("invokeLivePusherTask", """{"nativeViewId":"p2","eventName":"livePusherStart"}"""))
        Pusher.callback!!.onStateChange(mapOf("code" to 1))
        // A state change is pushed to the service as live_pusher_statechange, with nativeViewId
        // added to the data and the page id as the last argument.
        assertEquals("""ServiceJSBridge.subscribeHandler('live_pusher_statechange',{"code":1,"nativeViewId":"p1"},${page.pageId})""", run.lastJs)
    }
}
