package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.page.PageView

/**
 * The video players of one page: the inline view of each player id, and the page's commands to
 * the players behind them.
 */
class VideoPlayerContainer(private val pageCore: PageView) {

    private val players = HashMap<String, VideoPlayer2>()

    val pageCoreId: Int get() = pageCore.pageCoreId

    /** The inline view of [playerId], made on first use. */
    fun getPlayer(playerId: String): VideoPlayer2 = players.getOrPut(playerId) { VideoPlayer2(pageCore.context) }

    fun pause(videoId: String, page: String) {
        videoPlayer(videoId)?.pause()
    }

    fun resume(videoId: String, page: String) {
        videoPlayer(videoId)?.start()
    }

    fun stop(videoId: String, page: String) {
        videoPlayer(videoId)?.stop()
    }

    fun release(videoId: String, page: String) {
        videoPlayer(videoId)?.release()
    }

    private fun videoPlayer(videoId: String) =
        PlayerServiceManager.getPlayerContext(pageCore.appConfig.appId, pageCoreId, videoId)?.videoPlayer
}
