/*
 * Process-wide registry of PlayerContexts, keyed by app id, page id and player id joined with
 * slashes. obtainPlayerContext makes a context on first request, backed by a new MediaPlayerProxy
 * and AppPlayerManager, and stores it. Later requests reuse the stored context. Entries are never
 * removed here.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.media.video.player.PlayerContext

/**
 * The player service: one PlayerContext per app, page and player id, each over its own
 * MediaPlayerProxy.
 */
internal object PlayerServiceManager {

    private val contexts = HashMap<String, PlayerContext>()

    private fun key(appId: String, pageId: Int, playerId: String) = "$appId/$pageId/$playerId"

    fun getPlayerContext(appId: String, pageId: Int, playerId: String): PlayerContext? =
        contexts[key(appId, pageId, playerId)]

    /**
     * Runs [block] on the player's context, made first when there is none; nothing runs while the
     * app has no activity.
     */
    fun obtainPlayerContext(appId: String, pageId: Int, playerId: String, block: PlayerContext.() -> Unit) {
        val context = contexts[key(appId, pageId, playerId)] ?: run {
            // This returns from the whole function, so the block is skipped and nothing is stored
            // when no activity exists.
            val activity = FinAppEnv.getAppletActivity(appId) ?: return
            PlayerContext(activity, pageId, playerId, MediaPlayerProxy(pageId, playerId, AppPlayerManager(activity.applicationContext))).also {
                contexts[key(appId, pageId, playerId)] = it
            }
        }
        context.block()
    }
}
