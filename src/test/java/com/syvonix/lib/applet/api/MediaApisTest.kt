package com.syvonix.lib.applet.api

import android.media.MediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class MediaApisTest {

    /** The shadows of the media players the run creates, in order. */
    private fun players(vararg sources: String): MutableList<MediaPlayer> {
        sources.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), MediaInfo(5000, 0)) }
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        return players
    }

    private val MediaPlayer.state get() = shadowOf(this).state

    @Test
    fun innerAudioPlaysPausesSeeksAndStopsByContextId() {
        val run = AppletRun()
        val url = "http://127.0.0.1/a.mp3"
        val players = players(url)
        val ok = """{"errMsg":"innerAudio:ok"}"""
        assertEquals(ok, run.call("innerAudio", """{"method":"create","innerAudioContextId":"a1","data":{"src":"$url"}}"""))
        assertEquals(State.PREPARED, players.single().state)
        assertEquals(ok, run.call("innerAudio", """{"method":"play","innerAudioContextId":"a1","data":{"src":"$url","loop":true}}"""))
        assertEquals(State.STARTED, players.single().state)
        assertTrue(players.single().isLooping)
        run.call("innerAudio", """{"method":"seek","innerAudioContextId":"a1","data":{"position":2.5}}""")
        assertEquals(2500, players.single().currentPosition)
        run.call("innerAudio", """{"method":"pause","innerAudioContextId":"a1"}""")
        assertEquals(State.PAUSED, players.single().state)
        assertEquals(ok, run.call("innerAudio", """{"method":"destroy","innerAudioContextId":"a1"}"""))
        assertEquals(State.END, players.single().state)
        assertEquals("""{"errMsg":"innerAudio:fail"}""", run.call("innerAudio", """{"method":"rewind","innerAudioContextId":"a1"}"""))
        assertEquals("""{"errMsg":"innerAudioContextId is "}""", run.call("innerAudio", """{"method":"play","data":{}}"""))
        assertEquals("""{"errMsg":"setInnerAudioOption:ok"}""", run.call("setInnerAudioOption", """{"speakerOn":false}"""))
    }

    @Test
    fun oneVoicePlaysAtATimeUntilItsDurationEnds() {
        val run = AppletRun()
        val dir = run.activity.mAppConfig.getLocalFileAbsolutePath(run.app, "finfile://tmp_x").substringBeforeLast('/')
        val players = players("$dir/tmp_v1.amr", "$dir/tmp_v2.amr")
        assertEquals("""{"errMsg":"duration invalid"}""", run.call("playVoice", """{"filePath":"finfile://tmp_v1.amr"}"""))
        assertEquals("""{"errMsg":"playVoice:ok"}""", run.call("playVoice", """{"filePath":"finfile://tmp_v1.amr","duration":1000}"""))
        assertEquals(State.STARTED, players.last().state)
        run.call("playVoice", """{"filePath":"finfile://tmp_v2.amr","duration":1000}""")
        assertEquals(listOf(State.END, State.STARTED), players.takeLast(2).map { it.state })
        assertEquals("""{"errMsg":"pauseVoice:ok"}""", run.call("pauseVoice"))
        assertEquals(State.PAUSED, players.last().state)
        run.call("playVoice", """{"filePath":"finfile://tmp_v2.amr","duration":1000}""")
        assertEquals(State.STARTED, players.last().state)
        run.idleFor(1000)
        assertEquals(State.END, players.last().state)
        assertEquals("""{"errMsg":"stopVoice:ok"}""", run.call("stopVoice"))
        assertEquals("""{"errMsg":"stopVoice:fail"}""", run.call("stopVoice"))
        assertTrue(run.call("getAvailableAudioSources")!!.contains(""""audioSources":["auto","mic","camcorder""""))
    }
}
