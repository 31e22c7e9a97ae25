/*
 * After a seek completes, sends an onVideoSeeked event to the page with the player id and the
 * player's current position.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频 seek 事件 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoSeekedListener(private val pageCore: PageView) : VideoPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(player: VideoPlayer) {
        val eventName = "onVideoSeeked"
        // Position uses integer division by 1000, so the fraction is dropped: 2750 becomes 2.
        pageCore.subscribeWebViewEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", eventName)
                .put("videoPlayerId", player.playerId)
                .put("position", player.currentPosition / 1000)
                .toString()
        )
    }
}
