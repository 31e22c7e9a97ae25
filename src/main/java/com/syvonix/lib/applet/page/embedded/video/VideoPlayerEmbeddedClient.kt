/*
 * Connects a same-layer widget to a native video player. It parses "data" into PlayerOptions,
 * publishes an "insertVideoPlayer" event, then polls PlayerServiceManager until a player exists
 * for the app, page and videoPlayerId. Once found, the player gets the widget's surface through
 * its surface binder and the paired controller client as its callback. A global fullscreen
 * callback swaps in the player reported for the same id, refreshes the current page's layout and
 * binds the surface again. onDestroy stops polling, unbinds, removes the holder from the manager,
 * unregisters the callback and clears the player's callback.
 */
package com.syvonix.lib.applet.page.embedded.video

import android.view.Surface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.VideoController
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.AbsEmbeddedWidgetClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * Binds the widget's surface to the VideoPlayerView found for the options' videoPlayerId, and sets
 * the paired controller client as that player's callback.
 */
class VideoPlayerEmbeddedClient(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val clientHolder: VideoClientHolder
) : AbsEmbeddedWidgetClient(pageCore, params, widget) {



    /**
     * Null until polling or a fullscreen change sets videoPlayer.
     */
    override val viewId: String?
        get() = videoPlayer?.playerId

    private var videoPlayer: VideoPlayerView? = null
    private var surface: Surface? = null
    private var fullscreenCallback: PlayerWindowManager.OnFullscreenStateCallback? = null
    /**
     * Set in onDestroy. pollPlayer reads it to stop re-posting.
     */
    private var destroyed = false

    init {
        initPlayer()
    }

    /**
     * Binds only when both the player and the surface are known. It is called from polling,
     * fullscreen changes and the delayed task in onSurfaceCreated, so whichever comes last
     * performs the bind. Repeated calls pass the same surface again.
     */
    private fun bindSurface() {
        videoPlayer?.let { p ->
            surface?.let { s ->
                p.getSurfaceBinder().bindSurface(s)
            }
        }
    }

    /**
     * If the controller client does not exist yet, a one-shot listener waits for it and clears
     * itself when it fires. This replaces any listener already set on the holder.
     */
    private fun registerControllerCallback() {
        val videoControllerEmbeddedClient = clientHolder.controllerClient
        FLog.d(TAG, "setVideoPlayerCallback videoControllerEmbeddedClient: $videoControllerEmbeddedClient")
        if (videoControllerEmbeddedClient == null) {
            clientHolder.listener = object : VideoClientHolder.ControllerClientListener {
                override fun onControllerClientAvailable(client: VideoControllerEmbeddedClient) {
                    FLog.d(TAG, "setVideoPlayerCallback onVideoControllerEmbeddedClientAvailable: $client")
                    clientHolder.listener = null
                    setPlayerCallback(client)
                }
            }
        } else {
            setPlayerCallback(videoControllerEmbeddedClient)
        }
    }

    private fun initPlayer() {
        val paramsData = params.get("data")
        if (paramsData.isNullOrBlank()) {
            return
        }
        // Any throwable from parsing leaves the client without a player. Gson returns null for a
        // JSON null literal, which the check below handles.
        val options: PlayerOptions? = try {
            gSon.fromJson(paramsData, PlayerOptions::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        if (options != null) {
            // jsvideo params
            val videoPlayerId = options.videoPlayerId
            val appId = pageCore.appConfig.appId

            // The event is published on the UI thread, while the fullscreen registration and the
            // first poll below run on the current thread.
            getHostActivity().runOnUiThread {
                options.sameLayer = true
                pageCore.publishEvent(
                    "insertVideoPlayer",
                    gSon.toJson(options)
                )
            }

            val callback = object : PlayerWindowManager.OnFullscreenStateCallback {
                override fun onFullscreenStateChanged(
                    state: Int,
                    videoPlayer: VideoPlayerView,
                    playerId: String,
                    fullscreen: Boolean,
                    extra: Int
                ) {
                    FLog.d(TAG, "onFullscreenStateChanged $state, $playerId, $fullscreen, $extra")
                    // The callback is registered globally, so each client reacts only to changes
                    // for its own videoPlayerId.
                    if (playerId != videoPlayerId) {
                        FLog.d(TAG, "onFullscreenStateChanged playerId dose not matched!")
                        return
                    }
                    // Takes the player passed with the change as this client's player, so the
                    // bindSurface call below targets it.
                    this@VideoPlayerEmbeddedClient.videoPlayer = videoPlayer

                    FLog.d(
                        TAG, "onFullscreenStateChanged " +
                                "${videoPlayer == PlayerWindowManager.obtainPlayerWindow(getHostActivity()).fullscreenPlayer}"
                    )

                    pageCore.setVideoEmbeddedFullScreen(fullscreen)
                    getHostActivity().getCurrentPage()?.apply {
                        updateLayout()
                        refreshViews()
                    }
                    bindSurface()
                }
            }
            fullscreenCallback = callback
            PlayerWindowManager.registerOnFullscreenStateCallback(callback)

            // Polls until the player context for this id provides a video player
            fun pollPlayer() {
                val videoPlayer = PlayerServiceManager.getPlayerContext(appId, pageCore.pageCoreId, videoPlayerId)
                    ?.getPlayer()
                FLog.d(TAG, "getVideoPlayer videoPlayer: $videoPlayer")
                // Re-posts itself every 20 ms through pageCore until the client is destroyed. Only
                // once a player is found are the controller callback and the surface attached.
                if (videoPlayer == null) {
                    // Checked only on a miss, so a poll that is already queued when onDestroy runs
                    // stops instead of re-posting. For example, if the player appears 70 ms after
                    // init, the polls at 0, 20, 40 and 60 ms miss and the one at about 80 ms
                    // attaches it.
                    if (destroyed) return
                    pageCore.postDelayed({
                        pollPlayer()
                    }, 20)
                } else {
                    this@VideoPlayerEmbeddedClient.videoPlayer = videoPlayer
                    registerControllerCallback()
                    bindSurface()
                }
            }

            pollPlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyed = true
        videoPlayer?.getSurfaceBinder()?.unbindSurface()
        val embeddedClientsManager = pageCore.embeddedManager.getVideoClientsManager()
        // The holder is removed under the player's playerId. If no player was ever found, nothing
        // is removed here.
        videoPlayer?.let { embeddedClientsManager.removeClient(it.playerId) }
        fullscreenCallback?.let { PlayerWindowManager.unregisterOnFullscreenStateCallback(it) }
        // Clears the callback on the current player so it no longer points at this pairing's
        // controller.
        setPlayerCallback(null)
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surface ?: return
        this.surface = surface

        // The bind waits 1000 ms after the surface arrives. Polling or a fullscreen change that
        // runs after the surface is stored may bind it sooner.
        pageCore.postDelayed({
            bindSurface()
        }, 1000)
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        super.onSurfaceDestroyed(surface)
        videoPlayer?.getSurfaceBinder()?.unbindSurface()
    }

    /**
     * Applies only to the current player. If no player has been found yet, the callback is
     * dropped, not stored.
     */
    private fun setPlayerCallback(callback: VideoController.Callback?) {
        val videoPlayer = getVideoPlayer()
        FLog.d(TAG, "setVideoPlayerCallback videoPlayer: $videoPlayer, $callback")
        if (videoPlayer != null) {
            videoPlayer.callback = callback
        }
    }

    private fun getHostActivity(): FinAppHomeActivity {
        return pageCore.activity
    }

    /**
     * The controller client reads this through the holder on every draw and touch.
     */
    fun getVideoPlayer(): VideoPlayerView? {
        return videoPlayer
    }

    companion object {
        private const val TAG = "VideoPlayerEmbeddedWC"
    }
}
