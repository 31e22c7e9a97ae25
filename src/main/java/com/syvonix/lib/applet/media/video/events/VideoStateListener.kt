/*
 * Maps player state codes to page events. Codes 2, 3, 4, 5 or 6, and 7 each build a JSON object
 * with its own eventName. Any other code yields null, so nothing is sent. Each built object then
 * gets the player id and goes out on the shared video event channel.
 */
package com.syvonix.lib.applet.media.video.events

import com.syvonix.lib.applet.media.video.player.VideoPlayer
import com.syvonix.lib.applet.page.PageView
import org.json.JSONObject

/**
 * 视频播放状态变化 监听者
 *
 * @suppress 内部类，不对外提供
 */
internal class VideoStateListener(private val pageCore: PageView) : VideoPlayer.OnStateChangedListener {
    override fun onStateChanged(player: VideoPlayer, state: Int) {
        when (state) {
            2 ->
                JSONObject().put("eventName", "onVideoPreloadedMetaData")
            // Only this event carries the video size, plus the duration divided by 1000.0f: 12500
            // becomes 12.5.
            3 ->
                JSONObject()
                    .put("eventName", "onVideoLoadedMetaData")
                    .put("width", player.videoWidth)
                    .put("height", player.videoHeight)
                    .put("duration", player.duration / 1000.0f)
            4 -> {
                JSONObject().put("eventName", "onVideoPlay")
            }
            // States 5 and 6 are both reported as a pause.
            5, 6 ->
                JSONObject()
                    .put("eventName", "onVideoPause")
            7 ->
                JSONObject()
                    .put("eventName", "onVideoEnded")
            else -> null
        }?.run {
            // Through the safe call, this block runs only when an object was built.
            put("videoPlayerId", player.playerId)
            pageCore.subscribeWebViewEvent(
                "custom_event_onVideoEvent",
                toString()
            )
        }
    }
}
