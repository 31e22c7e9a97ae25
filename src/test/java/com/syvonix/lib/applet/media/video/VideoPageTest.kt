/*
 * Checks the glue between a page and its video players. Listeners turn player callbacks into
 * script on the page's web view. Page actions pause, resume, stop and release a player by id. The
 * window manager moves a player into fullscreen or a floating window and back, and the orientation
 * listener reports rotation. page and container come from the AppletRun's current page.
 * preparedPlayer binds a real player to the container's view for an id, so the actions and window
 * moves have a player to act on.
 */
package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.OrientationEventListener
import android.view.WindowManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.media.video.events.ScreenOrientationListener
import com.syvonix.lib.applet.media.video.events.VideoControlsListener
import com.syvonix.lib.applet.media.video.events.VideoErrorListener
import com.syvonix.lib.applet.media.video.events.VideoStateListener
import com.syvonix.lib.applet.media.video.events.VideoTimeUpdateListener
import com.syvonix.lib.applet.media.video.events.VideoWaitingListener
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.page.PauseVideoAction
import com.syvonix.lib.applet.page.ReleaseVideoAction
import com.syvonix.lib.applet.page.ResumeVideoAction
import com.syvonix.lib.applet.page.StopVideoAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class VideoPageTest {

    private val run = AppletRun()
    /**
     * The launched applet's current page. Its pageCoreId keys every player context in these tests.
     */
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore
    private val container = page.videoPlayerContainer

    /**
     * Event delivery to the web view is posted, so the looper idles first. Returns the last
     * evaluated script, or "" if there is none.
     */
    private fun pageJs(): String {
        run.idle()
        return shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()
    }

    /**
     * Infix and binds tighter than !=, so this tests (flags and FLAG_FULLSCREEN) != 0.
     */
    private fun fullscreen() = run.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0

    /** The page's player [id], prepared. */
    private fun preparedPlayer(id: String = "v1"): VideoPlayer {
        val url = "http://127.0.0.1/v.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(3000, 0))
        var player: VideoPlayer? = null
        // Puts the container's inline view for id into the context before taking the player, so
        // the player renders into the page and the window manager has a view to move.
        PlayerServiceManager.obtainPlayerContext("app1", page.pageCoreId, id) {
            setPlayer(container.getPlayer(id))
            player = videoPlayer
        }
        return player!!.apply {
            setDataSource(url)
            prepare()
        }
    }

    /**
     * A stub with a 1500 ms position, a 2500 ms duration and a 320 by 240 size. The listeners send
     * times in seconds, so 2500 arrives as 2.5 and 1500 as 1.5.
     */
    private val clip = object : com.syvonix.lib.applet.media.video.player.VideoPlayer {
        override val playerId = "v1"
        override val currentPosition = 1500
        override val duration = 2500
        override val videoWidth = 320
        override val videoHeight = 240
    }

    @Test
    fun videoEventsReachThePageAndTheActionsDriveThePlayer() {
        // State 3 sends onVideoLoadedMetaData with the stub's width, height and duration in
        // seconds.
        VideoStateListener(page).onStateChanged(clip, 3)
        assertTrue(pageJs().endsWith("""'custom_event_onVideoEvent',{"eventName":"onVideoLoadedMetaData","width":320,"height":240,"duration":2.5,"videoPlayerId":"v1"})"""))
        VideoTimeUpdateListener(page).onTimeUpdate(clip, 1500, 2500)
        assertTrue(pageJs().contains("""{"eventName":"onVideoTimeUpdate","duration":2.5,"currentTime":1.5,"videoPlayerId":"v1"}"""))
        VideoErrorListener(page).onError(clip, 1, 0, null)
        assertTrue(pageJs().contains("""{"eventName":"onVideoError","videoPlayerId":"v1"}"""))
        // After state 1 and info code 3, the last evaluated script still holds the error event.
        // Only info code 701 sends onVideoWaiting.
        VideoStateListener(page).onStateChanged(clip, 1)
        VideoWaitingListener(page).onInfo(clip, 3, 0)
        assertTrue(pageJs().contains("onVideoError"))
        VideoWaitingListener(page).onInfo(clip, 701, 0)
        assertTrue(pageJs().contains("""{"eventName":"onVideoWaiting","videoPlayerId":"v1"}"""))

        val player = preparedPlayer()
        VideoControlsListener(page).onControlsToggle(PlayerServiceManager.getPlayerContext("app1", page.pageCoreId, "v1")!!, false)
        assertTrue(pageJs().contains("""{"eventName":"onVideoControlsToggle","videoPlayerId":"v1","show":false}"""))
        player.start()
        // Each action finds the player by id in the container. Pause gives state 5, resume 4 and
        // stop 6, and release ends at 8 even after a stop.
        PauseVideoAction("v1", "pages/index/index").invoke(container)
        assertEquals(5, player.getState())
        ResumeVideoAction("v1", "pages/index/index").invoke(container)
        assertEquals(4, player.getState())
        StopVideoAction("v1", "pages/index/index").invoke(container)
        assertEquals(6, player.getState())
        ResumeVideoAction("v1", "pages/index/index").invoke(container)
        ReleaseVideoAction("v1", "pages/index/index").invoke(container)
        assertEquals(8, player.getState())
    }

    @Test
    fun fullscreenAndTheFloatingWindowTakeThePlayerAndGiveItBack() {
        val activity = run.activity
        // Portrait is set first so the test can check that leaving fullscreen restores it.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        preparedPlayer()
        val changes = mutableListOf<Boolean>()
        val callback = object : PlayerWindowManager.OnFullscreenStateCallback {
            override fun onFullscreenStateChanged(pageId: Int, player: VideoPlayerView, playerId: String, isFullscreen: Boolean, requestedOrientation: Int) {
                changes += isFullscreen
            }
        }
        PlayerWindowManager.registerOnFullscreenStateCallback(callback)
        // With angle 90 the activity turns landscape. The player moves into a PlayerWindowView
        // under the content view, and the context's player becomes that window's fullscreen view.
        PlayerWindowManager.startFullscreenMode(activity, page.pageCoreId, "v1", 90)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        val window = activity.findViewById<PlayerWindowView>(R.id.fin_applet_player_window)
        assertSame(activity.findViewById(android.R.id.content), window.parent)
        val pContext = PlayerServiceManager.getPlayerContext("app1", page.pageCoreId, "v1")!!
        assertSame(window.fullscreenPlayer, pContext.getPlayer())
        // The fullscreen window flag lands only after the looper runs, so the test idles before
        // checking it.
        run.idle()
        assertTrue(fullscreen())

        // Leaving fullscreen restores portrait, hands the inline container view back to the
        // context and clears the flag, and the callback sees true then false.
        PlayerWindowManager.stopFullscreenMode(activity)
        run.idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertSame(container.getPlayer("v1"), pContext.getPlayer())
        assertFalse(fullscreen())
        assertEquals(listOf(true, false), changes)
        // The callback sits on the shared PlayerWindowManager, so it is removed once the two
        // changes are checked.
        PlayerWindowManager.unregisterOnFullscreenStateCallback(callback)

        // Entering and leaving the floating window are reported to the applet through script named
        // with the page id and ending in _enter or _leave.
        PlayerWindowManager.startPipMode(activity, page.pageCoreId, "v1", true)
        assertTrue(PlayerWindowManager.hasPipPlayer(activity))
        assertTrue(run.lastJs.contains("pictureInPictureStatus_${page.pageCoreId}_enter"))
        PlayerWindowManager.stopPipMode(activity)
        assertTrue(run.lastJs.contains("pictureInPictureStatus_${page.pageCoreId}_leave"))
        assertFalse(PlayerWindowManager.hasPipPlayer(activity))
    }

    @Test
    fun leavingFullscreenWhileAnotherPlayerFloatsGivesTheInlineViewBackToTheFullscreenOne() {
        // v1 goes fullscreen while v2 floats. Leaving fullscreen must still give v1 its own inline
        // view while the floating window stays up.
        preparedPlayer()
        preparedPlayer("v2")
        PlayerWindowManager.startFullscreenMode(run.activity, page.pageCoreId, "v1", 90)
        PlayerWindowManager.startPipMode(run.activity, page.pageCoreId, "v2", true)
        PlayerWindowManager.stopFullscreenMode(run.activity)
        assertSame(container.getPlayer("v1"), PlayerServiceManager.getPlayerContext("app1", page.pageCoreId, "v1")!!.getPlayer())
    }

    @Test
    fun rotationIsToldInThreeStepsOnChangeOnly() {
        val angles = mutableListOf<Int>()
        val listener = object : ScreenOrientationListener(run.activity) {
            override fun onRotationChanged(angle: Int) {
                angles += angle
            }
        }
        // Six readings, one of them unknown, yield only the three reports -90, 90 and 0, in that
        // order.
        listOf(10, 100, 170, 200, OrientationEventListener.ORIENTATION_UNKNOWN, 330).forEach { listener.onOrientationChanged(it) }
        assertEquals(listOf(-90, 90, 0), angles)
    }
}
