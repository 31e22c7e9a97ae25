/*
 * Checks GIF playback two ways. A GIF image cover inserted through the page bridge ends in a
 * GifImageView showing the decoded frame. The zoomable GIF view fires its tap listener only for
 * short, still presses. Native graphics mode gives real pixels, and ShadowGifMovie supplies
 * Movie's decoding so frames exist.
 */
package com.syvonix.lib.applet.page

import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.externallib.subscaleview.SubsamplingScaleGifImageView
import com.syvonix.lib.applet.gif.view.GifImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGifMovie::class])
class GifTest {

    /** A 3x2 GIF. */
    private val gif = Base64.decode("R0lGODlhAwACAPAAAAAAAP8AACwAAAAAAwACAEAIBwADABg4MCAAOw==", Base64.DEFAULT)

    /**
     * Walks the view tree depth first, collecting every GifImageView at any level.
     */
    private fun View.gifViews(): List<GifImageView> = when (this) {
        is GifImageView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).gifViews() }
        else -> emptyList()
    }

    @Test
    fun gifImageCoverPlaysItsFramesInAGifImageView() {
        val run = AppletRun()
        val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore
        File(run.activity.mAppConfig.getMiniAppSourcePath(run.app), "a.gif").writeBytes(gif)
        page.pageWebView.callBridge("invoke", "insertImageView", """{"viewId":"g","url":"a.gif","position":{"width":30,"height":20}}""", "c")
        val pageJs = { shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty() }
        for (i in 0 until 100) {
            // idleFor advances looper time by 20 ms each round, so delayed work runs too while the
            // GIF loads.
            run.idleFor(20)
            if (pageJs().contains("onCoverImageViewLoad")) break
            Thread.sleep(20)
        }
        assertTrue(pageJs(), pageJs().contains("""'custom_event_onCoverImageViewLoad',{"viewId":"g","width":3,"height":2}"""))
        // single() fails unless exactly one GifImageView exists; its drawable's bitmap must have
        // the GIF's 3 by 2 size.
        val frame = (page.gifViews().single().drawable as BitmapDrawable).bitmap
        assertEquals(3 to 2, frame.width to frame.height)
    }

    @Test
    fun zoomableGifViewTapsOnlyOnAShortPressThatStaysWithinTheSlop() {
        val view = SubsamplingScaleGifImageView(AppletRun().activity)
        var taps = 0
        view.setOnTapListener(object : SubsamplingScaleGifImageView.OnTapListener {
            override fun onTap() {
                taps++
            }
        })
        // Down at t, a move by moveBy at t+10, then up after upAt ms at the moved point.
        fun press(upAt: Long, moveBy: Float) {
            val t = SystemClock.uptimeMillis()
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
            view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 5f + moveBy, 5f, 0))
            view.onTouchEvent(MotionEvent.obtain(t, t + upAt, MotionEvent.ACTION_UP, 5f + moveBy, 5f, 0))
        }
        // Only the first press counts: the 250 ms press is too long and the 100 px move leaves the
        // slop, so taps ends at 1.
        press(100, 1f)
        press(250, 1f)
        press(100, 100f)
        assertEquals(1, taps)
    }
}
