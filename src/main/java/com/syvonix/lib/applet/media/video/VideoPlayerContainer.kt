/*
 * Keeps one inline VideoPlayerView per player id for a page and connects each view to the player
 * service. insert gets or makes the PlayerContext keyed by app id, page core id and player id, and
 * points that context at the inline view. For a context that did not exist before, insert also
 * builds a PageSidePlayer, which forwards service events to the page's video listeners. The
 * transport commands look the context up by the same key and only act on its service player.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.events.VideoErrorListener
import com.syvonix.lib.applet.media.video.events.VideoProgressListener
import com.syvonix.lib.applet.media.video.events.VideoSeekedListener
import com.syvonix.lib.applet.media.video.events.VideoStateListener
import com.syvonix.lib.applet.media.video.events.VideoTimeUpdateListener
import com.syvonix.lib.applet.media.video.events.VideoWaitingListener
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.page.PageView

/**
 * The video players of one page: the inline view of each player id, and the page's commands to
 * the players behind them.
 */
class VideoPlayerContainer(private val pageCore: PageView) {

    /**
     * Entries are never removed here, so a player id keeps the same view for the container's whole
     * life.
     */
    private val players = HashMap<String, VideoPlayerView>()

    val pageCoreId: Int get() = pageCore.pageCoreId

    /** The inline view of [playerId], made on first use. */
    fun getPlayer(playerId: String): VideoPlayerView = players.getOrPut(playerId) { VideoPlayerView(pageCore.context) }

    /**
     * Makes the player of [playerId] in the player service: it plays in this page's view of it, and
     * the page hears its events.
     */
    fun insert(playerId: String) {
        val appId = pageCore.appConfig.appId
        // This is checked before obtainPlayerContext, because afterwards the context exists. Only
        // the first insert for an id therefore builds a PageSidePlayer; a later insert just binds
        // the view again.
        val isNew = PlayerServiceManager.getPlayerContext(appId, pageCoreId, playerId) == null
        // When the app has no activity the block never runs, so no context is made and no view is
        // bound.
        PlayerServiceManager.obtainPlayerContext(appId, pageCoreId, playerId) {
            setPlayer(getPlayer(playerId))
            // The PageSidePlayer is not kept here; only the callbacks it registers on the service
            // player refer to it.
            if (isNew) PageSidePlayer(pageCore, this)
        }
    }

    /**
     * Like resume, stop and release, this does nothing when the service holds no context for
     * videoId.
     */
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

    /**
     * The lookup uses the same app id and page core id as insert, so videoId must be the player id
     * that was given to insert.
     */
    private fun videoPlayer(videoId: String) =
        PlayerServiceManager.getPlayerContext(pageCore.appConfig.appId, pageCoreId, videoId)?.videoPlayer
}

/** The page's side of [context]'s player: the player service's callbacks go to the page's video event listeners. */
private class PageSidePlayer(pageCore: PageView, private val context: PlayerContext) : com.syvonix.lib.applet.media.video.player.VideoPlayer {

    /**
     * Read on each use, so it always goes to the context's current videoPlayer.
     */
    private val server get() = context.videoPlayer
    override val playerId get() = context.getPlayerId()
    /**
     * Position, duration and video size are read live from the service player each time, so
     * listeners always see current values.
     */
    override val currentPosition get() = server.getCurrentPosition()
    override val duration get() = server.getDuration()
    override val videoWidth get() = server.getVideoWidth()
    override val videoHeight get() = server.getVideoHeight()

    /**
     * One page-side listener per event kind, each built from the page so that it reports to that
     * page.
     */
    private val states = VideoStateListener(pageCore)
    private val times = VideoTimeUpdateListener(pageCore)
    private val waiting = VideoWaitingListener(pageCore)
    private val progress = VideoProgressListener(pageCore)
    private val seeked = VideoSeekedListener(pageCore)
    private val errors = VideoErrorListener(pageCore)

    init {
        // Registered once, at construction. The page sees each state change with this page-side
        // player as its source, not the service player.
        server.setOnStateChangeCallback(object : StateChangeCallback() {
            override fun onStateChanged(player: VideoPlayer, state: Int) {
                states.onStateChanged(this@PageSidePlayer, state)
                // Each source comes with new lists for the media's own events (state 1, after
                // setDataSource), so the listeners go on them again.
                if (state == 1) listenToMedia()
            }
        })
        // Position ticks become the page's time updates, carrying the position and duration
        // unchanged.
        server.setOnPositionChangeCallback(object : PositionChangeCallback() {
            override fun onPositionChanged(player: VideoPlayer, position: Int, duration: Int) =
                times.onTimeUpdate(this@PageSidePlayer, position, duration)
        })
    }

    /**
     * Runs each time state 1 arrives. Until the first such state, this class registers no info,
     * buffering, seek or error listeners.
     */
    private fun listenToMedia() {
        server.setOnInfoListener(object : InfoListener() {
            // Info events go to the waiting listener, which reads what and extra itself.
            override fun onInfo(player: VideoPlayer, what: Int, extra: Int) = waiting.onInfo(this@PageSidePlayer, what, extra)
        })
        server.setOnBufferingUpdateListener(object : BufferingUpdateListener() {
            // Buffering percent is passed on as the page's progress value.
            override fun onBufferingUpdate(player: VideoPlayer, percent: Int) = progress.onBufferingUpdate(this@PageSidePlayer, percent)
        })
        server.setOnSeekCompleteListener(object : SeekCompleteListener() {
            override fun onSeekComplete(player: VideoPlayer) = seeked.onSeekComplete(this@PageSidePlayer)
        })
        // The service's error carries no message.
        server.setOnErrorListener(object : ErrorListener() {
            override fun onError(player: VideoPlayer, what: Int, extra: Int) = errors.onError(this@PageSidePlayer, what, extra, null)
        })
    }
}
