/*
 * Keeps one VideoClientHolder per video-player-id so that player and controller clients created
 * separately for the same id can find each other. Both factory methods return null for a missing
 * or blank id, reuse or create the holder, and store the new client in it. Creating a second
 * client of the same kind replaces the first one in the holder. After removeClient, new clients
 * for that id start with a fresh holder.
 */
package com.syvonix.lib.applet.page.embedded.video

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.EmbeddedManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {


    /**
     * Keyed by the raw video-player-id parameter string.
     */
    private val clientsMap by lazy { hashMapOf<String, VideoClientHolder>() }


    fun createVideoPlayerClient(
        pageCore: PageView,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoPlayerEmbeddedClient? {
        val videoPlayerId = params.get("video-player-id")
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        var clientHolder = clientsMap.get(videoPlayerId)
        if (clientHolder == null) {
            clientHolder = VideoClientHolder()
            clientsMap.put(videoPlayerId, clientHolder)
        }

        val client = VideoPlayerEmbeddedClient(pageCore, params, widget, clientHolder)
        clientHolder.playerClient = client
        FLog.d(TAG, "createVideoPlayerEmbeddedClient $clientsMap")
        return client
    }

    fun createVideoControllerClient(
        embeddedManager: EmbeddedManager,
        pageCore: PageView,
        params: Map<String, String>,
        widget: IEmbeddedWidget
    ): VideoControllerEmbeddedClient? {
        val videoPlayerId = params.get("video-player-id")
        if (videoPlayerId.isNullOrBlank()) {
            return null
        }
        var clientHolder = clientsMap.get(videoPlayerId)
        if (clientHolder == null) {
            clientHolder = VideoClientHolder()
            clientsMap.put(videoPlayerId, clientHolder)
        }

        val client = VideoControllerEmbeddedClient(pageCore, params, widget, clientHolder)
        // This assignment fires the holder's listener, so a player client that is already waiting
        // gets its callback set during this call.
        clientHolder.controllerClient = client
        FLog.d(TAG, "createVideoControllerEmbeddedClient $clientsMap")
        return client
    }


    fun removeClient(videoPlayerId: String) {
        clientsMap.remove(videoPlayerId)
    }

    companion object {
        private const val TAG = "VideoEmbeddedClientsManager"
    }
}
