/*
 * Filters player info notices so that only MediaPlayer's buffering-start code becomes an
 * onVideoWaiting event for the page; every other code, buffering end included, is ignored.
 */
package com.syvonix.lib.applet.media.video.events

import android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START
import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频 buffering 等待 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoWaitingListener(private val pageCore: PageView) : VideoPlayer.OnInfoListener {
    override fun onInfo(player: VideoPlayer, what: Int, extra: Int) {
        // Other codes yield null, so the safe-call block below skips sending.
        when (what) {
            MEDIA_INFO_BUFFERING_START -> {
                JSONObject()
                    .put("eventName", "onVideoWaiting")
            }
            else -> null
        }?.run {
            // The player id is added to the same object that is then turned into a string and
            // sent.
            put("videoPlayerId", player.playerId)
            pageCore.subscribeWebViewEvent(
                "custom_event_onVideoEvent",
                toString()
            )
        }
    }
}
