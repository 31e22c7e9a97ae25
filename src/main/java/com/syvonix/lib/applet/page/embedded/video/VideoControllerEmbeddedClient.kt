/*
 * Draws a video player's control layer onto an embedded widget surface and routes touches to that
 * player's controller. It owns no player itself. videoPlayer is read on every access from the
 * paired player client in the shared VideoClientHolder, so it stays null until that client has
 * found its player. Drawing starts through checkReady, which waits until the surface has existed
 * for more than 500 ms.
 */
package com.syvonix.lib.applet.page.embedded.video

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.media.video.VideoController
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.embedded.SurfaceWidgetClient
import com.syvonix.lib.applet.utils.AppHandler
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoControllerEmbeddedClient(
    pageCore: PageView,
    params: Map<String, String>,
    widget: IEmbeddedWidget,
    private val clientHolder: VideoClientHolder
) : SurfaceWidgetClient(pageCore, params, widget), VideoController.Callback {
    override val viewId: String?
    get() = videoPlayer?.playerId

    private var createdTimeMillis: Long = 0L
    private var controllerShown: Boolean = false

    val videoPlayer: VideoPlayerView?
    get() = clientHolder.playerClient?.getVideoPlayer()

    override fun onDraw(canvas: Canvas, surface: Surface?) {
        if (videoPlayer == null) {
            clientHolder.playerClient?.getVideoPlayer()
        }
        if (videoPlayer == null) {
            return
        }
        // Clears to transparent first so pixels from the previous frame do not remain. Errors
        // thrown while drawing are printed and dropped.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        try {
            videoPlayer?.drawFrame(canvas, surface)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        createdTimeMillis = System.currentTimeMillis()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event ?: return false
        super.onTouchEvent(event)
        // The result comes from the player's own shouldConsumeTouch, not from handleTouch, and is
        // false when no player is paired.
        return videoPlayer?.shouldConsumeTouch() ?: false
    }

    override fun handleTouch(event: MotionEvent): Boolean {
        FLog.d(TAG, "onTouchEvent event: $event")
        val videoPlayer = videoPlayer
        FLog.d(TAG, "onTouchEvent videoPlayer: $videoPlayer")
        return videoPlayer?.controller?.dispatchTouchEvent(event) ?: false
    }

    /**
     * Repeats every 16 ms until drawClient has run once. For example, a call made 100 ms after
     * onSurfaceCreated re-posts 26 times and draws at about 516 ms. If no surface was ever
     * created, createdTimeMillis is 0, so the check passes at once.
     */
    override fun checkReady() {
        if (System.currentTimeMillis() - createdTimeMillis > 500L) {
            drawClient()
            controllerShown = true
        }
        if (!controllerShown) {
            AppHandler.getHandler().postDelayed({
                checkReady()
            }, 16L)
        }
    }



    companion object {
        private const val TAG = "VideoControllerEmbeddedWC"
    }
}
