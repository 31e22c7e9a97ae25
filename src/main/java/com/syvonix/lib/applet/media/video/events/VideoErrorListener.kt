/*
 * Reports playback errors to the page as an onVideoError JSON event with the player id and
 * message; the what and extra codes are not sent.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频播放错误 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoErrorListener(private val pageCore: PageView) : VideoPlayer.OnErrorListener {
    override fun onError(player: VideoPlayer, what: Int, extra: Int, errMsg: String?) {
        val eventName = "onVideoError"
        // When errMsg is null, JSONObject.put removes the key, so the event has no errMsg field.
        pageCore.subscribeWebViewEvent(
            "custom_event_onVideoEvent", JSONObject()
                .put("eventName", eventName)
                .put("videoPlayerId", player.playerId)
                .put("errMsg", errMsg)
                .toString()
        )
    }
}
