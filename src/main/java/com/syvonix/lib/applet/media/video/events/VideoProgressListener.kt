/*
 * Relays each buffering update to the page as an onVideoProgress JSON event holding the player id
 * and the buffered value.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频 buffered 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoProgressListener(private val pageCore: PageView) : VideoPlayer.OnBufferingUpdateListener {

    override fun onBufferingUpdate(player: VideoPlayer, buffered: Int) {
        val eventName = "onVideoProgress"
        // Unlike the time events, buffered is sent as the raw integer from the player, with no
        // division.
        pageCore.subscribeWebViewEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", eventName)
                .put("videoPlayerId", player.playerId)
                .put("buffered", buffered)
                .toString()
        )
    }
}
