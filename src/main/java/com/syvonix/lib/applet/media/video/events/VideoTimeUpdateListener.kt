/*
 * Sends each position update to the page as an onVideoTimeUpdate JSON event with the player id,
 * duration and current time.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频播放位置变化 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoTimeUpdateListener(private val pageCore: PageView) : VideoPlayer.OnTimeUpdateListener {
    override fun onTimeUpdate(player: VideoPlayer, position: Int, duration: Int) {
        val eventName = "onVideoTimeUpdate"
        // Both values are divided by 1000.0f, so they keep fractions: position 1500 with duration
        // 60000 becomes 1.5 and 60.0.
        pageCore.subscribeWebViewEvent(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", eventName)
                .put("duration", duration / 1000.0f)
                .put("currentTime", position / 1000.0f)
                .put("videoPlayerId", player.playerId)
                .toString()
        )
    }
}
