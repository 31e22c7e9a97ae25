/*
 * Manages one overlay PlayerWindowView per activity and moves a video player between its inline
 * view, a fullscreen player and a picture-in-picture view. startFullscreenMode stores a
 * PendingFullscreenInfo, rotates the activity, gives the player context the window's fullscreen
 * player and notifies the registered callbacks. stopFullscreenMode reverses this, restoring the
 * saved orientation and putting back the inline player found through the registered
 * VideoPlayerContainer. startPipMode measures the player's on-screen rectangle and shows it in the
 * window, and stopPipMode or closePipMode clears it. Because this object holds the state, there is
 * at most one fullscreen record and one pip context at a time.
 */
package com.syvonix.lib.applet.media.video.server

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.os.Build
import android.util.SparseArray
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.PlayerUtils
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.modules.ext.getCurrentAppId
import com.syvonix.lib.applet.modules.ext.getRelativeLocation
import com.syvonix.lib.applet.modules.ext.notify
import org.json.JSONObject
import java.util.LinkedList

internal object PlayerWindowManager {

    /**
     * Keyed by each container's pageCoreId; stopFullscreenMode looks up the inline player here
     * using the fullscreen record's pageId.
     */
    private val vpcMap = SparseArray<VideoPlayerContainer>()

    private const val TAG = "PlayerWindowManager"
    /**
     * Orientation to restore when fullscreen ends; it is captured only when a player first enters
     * fullscreen.
     */
    private var notFullscreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    private val fullscreenStateCallbacks = LinkedList<OnFullscreenStateCallback>()
    /**
     * Non-null exactly while a player is fullscreen, which is the test isInFullscreenMode() uses.
     */
    private var pendingFullscreenInfo: PendingFullscreenInfo? = null

    /**
     * Volatile so that a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var pipPlayerContext: PlayerContext? = null

    /**
     * Removes the pip view only when a context is tracked, but always clears the field; unlike
     * stopPipMode, it sends no leave event and does not call setPipMode(false).
     */
    fun closePipMode(activity: Activity) {
        if (pipPlayerContext != null) {
            obtainPlayerWindow(activity).removePip()
        }
        pipPlayerContext = null
    }

    fun isInFullscreenMode(): Boolean {
        return pendingFullscreenInfo != null
    }

    /**
     * For page 3 entering, the event name is "pictureInPictureStatus_3_enter" with payload
     * {"type":"enter"}; the cast fails unless the context is a FinAppHomeActivity.
     */
    fun notifyEnterOrLeave(pContext: PlayerContext, enter: Boolean) {
        JSONObject().apply {
            put("type", if (enter) "enter" else "leave")
            (pContext.context as FinAppHomeActivity).subscribeHandler(
                "pictureInPictureStatus_${pContext.getPageId()}_${getString("type")}",
                toString(),
                0,
                null
            )
        }
    }

    /**
     * Finds the window by its id, or creates it once at full size on top of the content, so every
     * caller shares the same view.
     */
    fun obtainPlayerWindow(activity: Activity): PlayerWindowView {
        val decorView: FrameLayout = activity.findViewById(android.R.id.content)
        var view: PlayerWindowView? =
            decorView.findViewById(R.id.fin_applet_player_window)
        if (view == null) {
            view = PlayerWindowView(activity)
            view.id = R.id.fin_applet_player_window
            decorView.addView(
                view,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        return view
    }

    fun pipViewScreenChange(activity: Activity) {
        if (pipPlayerContext != null) {
            obtainPlayerWindow(activity).updateScreen()
        }
    }

    /**
     * Duplicates are ignored, so each callback fires once per state change.
     */
    fun registerOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.add(callback)
    }

    fun startFullscreenMode(
        activity: Activity,
        pageId: Int,
        playerId: String,
        direction: Int = -1
    ) {
        // Skipped when this same player is already fullscreen, so a repeat call (such as a new
        // direction) keeps the pre-fullscreen orientation rather than the rotated one.
        if (!isInFullscreenMode(pageId, playerId)) {
            notFullscreenOrientation = activity.requestedOrientation
        }
        val oldOrientation = activity.requestedOrientation
        val oldSystemUiVisibility = activity.window.decorView.systemUiVisibility
        val oldCutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.window.attributes.layoutInDisplayCutoutMode
        } else {
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
        }
        // Set before the player context is requested, so isInFullscreenMode() already reports true
        // while it is obtained.
        pendingFullscreenInfo = PendingFullscreenInfo(
            pageId,
            playerId,
            true,
            oldOrientation,
            oldSystemUiVisibility,
            oldCutoutMode
        )
        PlayerServiceManager.obtainPlayerContext(
            activity.getCurrentAppId(),
            pageId,
            playerId
        ) {
            val playerWindowView = obtainPlayerWindow(activity)
            // direction is in degrees: -1 lets PlayerUtils choose from the context, 0 gives
            // portrait, 90 landscape, -90 reverse landscape, and any other value portrait.
            activity.requestedOrientation = when (direction) {
                -1 -> PlayerUtils.getOrientation(this)
                0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            val fullscreenPlayerView = playerWindowView.fullscreenPlayer
            // The fullscreen player copies the inline player's same-layer flag; a missing inline
            // player counts as false.
            val inlineSameLayer = getPlayer()?.isSameLayer() ?: false
            if (fullscreenPlayerView.isSameLayer() != inlineSameLayer) {
                fullscreenPlayerView.setSameLayer(inlineSameLayer)
                fullscreenPlayerView.setFullscreen(inlineSameLayer)
            }
            setPlayer(fullscreenPlayerView)
            (activity as FinAppHomeActivity).finAppletContainer.currentPage?.run {
                // Posted, so the page changes its fullscreen state after the current work on its
                // queue has finished.
                post {
                    setFullscreen(true, true)
                }
            }
            fullscreenStateCallbacks.notify { callback ->
                callback.onFullscreenStateChanged(
                    pageId,
                    fullscreenPlayerView,
                    playerId,
                    true,
                    activity.requestedOrientation
                )
            }
            pipViewScreenChange(context as Activity)
        }

    }

    /**
     * Returns early if a pip view is already shown; the context must also pass
     * PlayerUtils.isModeSupported with 3.
     */
    fun startPipMode(activity: Activity, pageId: Int, playerId: String, evenHasPips: Boolean) {
        if (hasPipPlayer(activity)) {
            return
        }
        val playerWindowView = obtainPlayerWindow(activity)
        val pContext = PlayerServiceManager.getPlayerContext(
            activity.getCurrentAppId(),
            pageId,
            playerId
        )
        pContext?.run {
            if (PlayerUtils.isModeSupported(this, 3)) {
                val layout = this.getPlayer()
                if (layout != null) {
                    // Builds the player's rectangle in content-view coordinates: a location of
                    // (20,100) and a size of 360x200 give Rect(20,100,380,300).
                    val location = layout.getRelativeLocation(android.R.id.content)
                    val left = location.x
                    val top = location.y
                    val right = left + layout.width
                    val bottom = top + layout.height
                    val localRect = Rect(left, top, right, bottom)
                    // When evenHasPips is true, pip mode is switched on and the layout reset
                    // before the pip view is shown.
                    if (evenHasPips) {
                        this.setPipMode(true)
                        resetLayout()
                    }
                    notifyEnterOrLeave(this, true)
                    playerWindowView.showPip(this, localRect)
                    this.setPipActive(true)
                    pipPlayerContext = this
                }
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    fun stopFullscreenMode(activity: Activity) {
        // The record is cleared first, so isInFullscreenMode() is already false when the callbacks
        // below run.
        pendingFullscreenInfo?.run {
            pendingFullscreenInfo = null
            // This writes to the captured record that run gives as this, not to the field, which
            // is now null.
            pendingFullscreen = false
            // Restores the orientation saved on first entry, not the record's
            // oldOrientationIfNeedRotate.
            activity.requestedOrientation = notFullscreenOrientation
            // The context and the inline player both come from this fullscreen record's pageId
            // and playerId.
            val pContext = PlayerServiceManager.getPlayerContext(
                activity.getCurrentAppId(),
                pageId,
                playerId
            )
            // The inline player comes from the container registered for this page.
            val playerOld = vpcMap.get(pageId).getPlayer(playerId)
            pContext?.run {
                setPlayer(playerOld)
                setFullscreenMode(false)
            }
            (activity as FinAppHomeActivity).finAppletContainer.currentPage?.run {
                post {
                    setFullscreen(false, false)
                }
            }
            // Exit callbacks receive the inline player and 0 as the orientation.
            fullscreenStateCallbacks.notify { callback ->
                callback.onFullscreenStateChanged(pageId, playerOld, playerId, false, 0)
            }
            pipViewScreenChange(activity)
        }
    }

    fun stopPipMode(activity: Activity) {
        pipPlayerContext?.run {
            // This return leaves stopPipMode entirely, so pipPlayerContext stays set.
            if (!this.isInPipMode()) {
                return
            }
            obtainPlayerWindow(activity).removePip()
            notifyEnterOrLeave(this, false)
            // If the context is not fullscreen, the inline player's surface is wired back to the
            // context so video renders there once the pip view is gone.
            if (!this.isFullscreen()) {
                val player = this.getPlayer()
                player?.setOnSurfaceAvailable { surface ->
                    setSurface(surface)
                }
            }
            this.setPipMode(false)
        }
        pipPlayerContext = null
    }

    /**
     * Unknown callbacks are ignored.
     */
    fun unregisterOnFullscreenStateCallback(callback: OnFullscreenStateCallback) {
        if (!fullscreenStateCallbacks.contains(callback)) {
            return
        }
        fullscreenStateCallbacks.remove(callback)
    }

    fun isInFullscreenMode(pageId: Int, playerId: String): Boolean {
        // True only when fullscreen is active and both the page id and the player id match the
        // record.
        return isInFullscreenMode() && pendingFullscreenInfo?.pageId == pageId && pendingFullscreenInfo?.playerId == playerId
    }

    fun hasPipPlayer(activity: Activity): Boolean {
        return obtainPlayerWindow(activity).hasPip()
    }

    /**
     * A second container with the same pageCoreId replaces the first one.
     */
    fun registerVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.put(vpc.pageCoreId, vpc)
    }

    fun takeControl(activity: Activity): PlayerWindowView {
        return obtainPlayerWindow(activity)
    }

    fun unregisterVideoPlayerContainer(vpc: VideoPlayerContainer) {
        vpcMap.remove(vpc.pageCoreId)
    }

    /**
     * Called after entering fullscreen, with the window's fullscreen player and the new
     * orientation, and after leaving, with the inline player and 0.
     */
    interface OnFullscreenStateCallback {
        fun onFullscreenStateChanged(
            pageId: Int,
            player: VideoPlayerView,
            playerId: String,
            isFullscreen: Boolean,
            requestedOrientation: Int
        )
    }

    /**
     * Snapshot taken when fullscreen starts; pageId and playerId identify which player holds
     * fullscreen.
     */
    data class PendingFullscreenInfo(
        val pageId: Int,
        val playerId: String,
        var pendingFullscreen: Boolean,
        var oldOrientationIfNeedRotate: Int,
        val oldSystemUiVisibility: Int,
        val cutoutMode: Int
    )

}
