/*
 * Posts one notification per player in background playback, keeping each player's title and cover
 * so the notification can be rebuilt. showNotify stores them and posts. updateNotify reposts only
 * for stored players, picking up whether the player is playing. hideNotify drops the entry and
 * cancels the notification.
 */
package com.syvonix.lib.applet.media.video.server

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.syvonix.lib.applet.media.video.VideoPlayer

/**
 * The players of one app in background playback, each shown as a notification with its title and
 * cover while its page is away.
 */
class AppPlayerManager(val context: Context) {

    private class Shown(val title: String?, val cover: Bitmap?)

    /**
     * Keyed by player object, so a player shows at most one notification, and a second showNotify
     * replaces its title and cover.
     */
    private val shown = HashMap<VideoPlayer, Shown>()

    private val notificationManager get() = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun showNotify(player: VideoPlayer, title: String?, cover: Bitmap?) {
        shown[player] = Shown(title, cover)
        notify(player)
    }

    /** Refreshes a shown notification, with the player's playing state. */
    fun updateNotify(player: VideoPlayer) {
        if (player in shown) notify(player)
    }

    fun hideNotify(player: VideoPlayer) {
        if (shown.remove(player) != null) notificationManager.cancel(notificationId(player))
    }

    fun removePlayer(player: VideoPlayer) {
        // Forgets the player's title and cover without cancelling a posted notification; later
        // updateNotify calls then skip it.
        shown.remove(player)
    }

    private fun notify(player: VideoPlayer) {
        val item = shown[player] ?: return
        // On API 26 and up every notification needs a channel. Creating an existing channel again
        // is allowed, so it is done on each post.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(item.title)
            .setLargeIcon(item.cover)
            .setOngoing(player.isPlaying())
            .build()
        notificationManager.notify(notificationId(player), notification)
    }

    /**
     * The same page and player id always give the same id, so reposts replace the notification.
     * For example, page 2 with a player id whose hash is 5 gives 67. Int overflow wraps.
     */
    private fun notificationId(player: VideoPlayer) = player.getPageId() * 31 + player.getPlayerId().hashCode()

    companion object {
        private const val CHANNEL = "fin_applet_video"
    }
}
