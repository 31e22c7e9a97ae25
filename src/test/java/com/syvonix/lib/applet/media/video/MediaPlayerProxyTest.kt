/*
 * Drives the VideoPlayer from PlayerServiceManager through Robolectric's ShadowMediaPlayer and
 * checks what it reports back: state codes, position ticks, audio focus, the becoming-noisy
 * receiver, the background notification and the error path. Each test gets its player from the
 * player helper. The helper registers a 3000 ms clip for the URL before the player reads it, so
 * the shadow knows the duration. The states and ticks lists are filled by every callback in one
 * test and read in order after each step.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import android.app.NotificationManager

@RunWith(RobolectricTestRunner::class)
class MediaPlayerProxyTest {

    private val run = AppletRun()
    private val states = mutableListOf<Int>()
    private val ticks = mutableListOf<Pair<Int, Int>>()

    /**
     * Registers clip info for url, obtains the player for "app1", page 1 and id, and routes its
     * state and position callbacks into the shared lists. With errorAt left at -1, no error is
     * scheduled.
     */
    private fun player(id: String, url: String, errorAt: Int = -1): VideoPlayer {
        val info = ShadowMediaPlayer.MediaInfo(3000, 0)
        // The scheduled error is reported with what = 100 and extra = 0, which is the 100 the
        // error test reads back.
        if (errorAt >= 0) info.scheduleErrorAtOffset(errorAt, 100, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(run.app, Uri.parse(url)), info)
        var player: VideoPlayer? = null
        // The lambda runs on the player context, so videoPlayer is its member. The !! below relies
        // on the block having run before obtainPlayerContext returns.
        PlayerServiceManager.obtainPlayerContext("app1", 1, id) { player = videoPlayer }
        return player!!.apply {
            setDataSource(url)
            setOnStateChangeCallback(object : StateChangeCallback() {
                override fun onStateChanged(player: VideoPlayer, state: Int) {
                    states += state
                }
            })
            setOnPositionChangeCallback(object : PositionChangeCallback() {
                override fun onPositionChanged(player: VideoPlayer, position: Int, duration: Int) {
                    ticks += position to duration
                }
            })
        }
    }

    /**
     * Lists receivers for the becoming-noisy broadcast. The player keeps one while playing, so the
     * count is 1 after start and 0 after pause or an error.
     */
    private val noisyReceivers
        get() = shadowOf(run.app).registeredReceivers.filter { it.intentFilter.hasAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY) }

    @Test
    fun playerPlaysTicksHoldsFocusAndShowsTheBackgroundNotification() {
        val player = player("m1", "http://127.0.0.1/a.mp4")
        player.setLooping(true)
        player.setPlaybackSpeed(1.5f)
        player.prepareAsync()
        // prepareAsync completes only when the looper runs, so idling brings the state list to 2,
        // 3 before start adds 4.
        run.idle()
        player.start()
        assertEquals(listOf(2, 3, 4), states)
        assertTrue(player.isLooping())
        assertEquals(1.5f, player.getPlaybackSpeed())
        assertEquals(1, noisyReceivers.size)
        val audio = shadowOf(run.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        val focus = audio.lastAudioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.durationHint)

        // 250 ms of looper time lets the position timer fire. Every tick carries the clip's
        // duration of 3000.
        run.idleFor(250)
        assertEquals(3000, ticks.last().second)
        val ticked = ticks.size
        // seekTo posts a tick at once instead of waiting for the timer, so the count grows by
        // exactly one.
        player.seekTo(1000)
        assertEquals(ticked + 1, ticks.size)
        run.idleFor(250)
        assertTrue(ticks.last().first >= 1000)

        // A transient focus loss mutes the player rather than pausing it, and a renewed gain
        // unmutes it.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(player.isMuted())
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(player.isMuted())

        val notifications = shadowOf(run.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        player.setPlaybackInfo("Clip", null, 0)
        player.startBackgroundPlayback()
        // The notification appears only when background playback is on and the video view pauses.
        // Resuming the view removes it, leaving none.
        player.onVideoViewPause()
        assertEquals("Clip", notifications.allNotifications.single().extras.getString("android.title"))
        player.onVideoViewResume()
        assertEquals(0, notifications.allNotifications.size)

        player.pause()
        assertEquals(5, player.getState())
        assertTrue(noisyReceivers.isEmpty())
        // Across a further 500 ms after pause the tick count stays fixed, so the position timer
        // stops with playback.
        run.idleFor(500)
        val paused = ticks.size
        run.idleFor(500)
        assertEquals(paused, ticks.size)
        player.release()
        assertEquals(8, player.getState())
    }

    @Test
    fun stopRebuildsFromTheSourceAndAnErrorReleasesThePlayer() {
        val player = player("m2", "http://127.0.0.1/b.mp4", errorAt = 500)
        player.prepare()
        player.start()
        // stop drops the duration to 0. start from state 6 only rebuilds the player from the
        // stored source, reaching state 1 rather than playing. A new prepare brings the 3000 ms
        // duration back.
        player.stop()
        assertEquals(6, player.getState())
        assertEquals(0, player.getDuration())
        player.start()
        assertEquals(1, player.getState())
        player.prepare()
        assertEquals(3000, player.getDuration())

        var error = 0
        player.setOnErrorListener(object : ErrorListener() {
            override fun onError(player: VideoPlayer, what: Int, extra: Int) {
                error = what
            }
        })
        player.start()
        // 600 ms passes the error scheduled at 500 ms. The listener gets what = 100, and the
        // player ends in state -1 with position 0 and no noisy receiver.
        run.idleFor(600)
        assertEquals(-1, player.getState())
        assertEquals(100, error)
        assertEquals(0, player.getCurrentPosition())
        assertTrue(noisyReceivers.isEmpty())
    }

    @Test
    fun completionEndsWithATickAtTheDuration() {
        val player = player("m3", "http://127.0.0.1/c.mp4")
        player.prepare()
        player.start()
        // 3100 ms runs past the 3000 ms clip. The last tick is exactly (3000, 3000), so completion
        // posts one final tick at the full duration.
        run.idleFor(3100)
        assertEquals(7, player.getState())
        assertEquals(3000 to 3000, ticks.last())
        player.release()
        assertEquals(8, player.getState())
    }

    @Test
    fun stopWhilePreparingReleasesTheDecoder() {
        val made = mutableListOf<ShadowMediaPlayer>()
        // Collects every ShadowMediaPlayer made from here on. made.single() then shows that one
        // decoder was built and that stop during prepareAsync left it in END.
        ShadowMediaPlayer.setCreateListener { _, shadow -> made += shadow }
        val player = player("m4", "http://127.0.0.1/d.mp4")
        player.prepareAsync()
        player.stop()
        assertEquals(ShadowMediaPlayer.State.END, made.single().state)
    }
}
