/*
 * Forwards each show or hide of the video controls to the page as an onVideoControlsToggle JSON
 * event, carrying the player id and the show flag.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.VideoView
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频 controls 显示/隐藏 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoControlsListener(private val pageCore: PageView) : VideoView.OnControlsToggleListener {
    override fun onControlsToggle(player: PlayerContext, show: Boolean) {
        val eventName = "onVideoControlsToggle"
        // Every video listener sends on this same channel, and only eventName tells the events
        // apart.
        pageCore.subscribeWebViewEvent(
            "custom_event_onVideoEvent",
            JSONObject()
                .put("eventName", eventName)
                .put("videoPlayerId", player.getPlayerId())
                .put("show", show).toString()
        )
    }
}
