/*
 * Drives image, text and scroll covers through the page's JS bridge and checks both the views the
 * page builds and the script it answers with. pageInvoke idles the main looper after each call so
 * the answer reaches the web view. pageJs reads only the last evaluated script, so each assertion
 * must follow the call it checks. One test runs the steps in order: t1's later update, tap and
 * animation rely on its earlier successful insert.
 */
package com.syvonix.lib.applet.page

import android.graphics.Bitmap
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CoverTest {

    private val run = AppletRun()
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore

    /**
     * Idling after the call lets answers posted to the main thread be evaluated before pageJs
     * reads them.
     */
    private fun pageInvoke(event: String, params: String, callbackId: String = "c") {
        page.pageWebView.callBridge("invoke", event, params, callbackId)
        run.idle()
    }

    private fun pageJs(): String = shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()

    private fun cover(id: String): View? = page.findViewWithTag(id)

    private fun touch(view: View, action: Int, y: Float) {
        // Down time 0, event time 10 and x fixed at 5, which is why the tap event's first clientX
        // is 5.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, action, 5f, y, 0))
        run.idle()
    }

    @Test
    fun coversAreInsertedStyledTappedScrolledAnimatedAndRemovedThroughThePage() {
        val source = File(run.activity.mAppConfig.getMiniAppSourcePath(run.app))
        // A 6 by 4 PNG at img/c.png in the source folder; the load event must report exactly these
        // sizes.
        File(source, "img/c.png").apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        pageInvoke("insertImageView", """{"viewId":"i1","url":"img/c.png","fixed":true,"position":{"width":60,"height":40,"left":10,"top":20}}""")
        // A fixed cover sits two levels below the page: its parent's parent is the page itself.
        assertTrue(cover("i1")!!.parent.parent === page)
        // The image loads off the main thread, so this polls up to 100 times, 20 ms apart, for the
        // load event.
        for (i in 0 until 100) {
            run.idle()
            if (pageJs().contains("onCoverImageViewLoad")) break
            Thread.sleep(20)
        }
        assertTrue(pageJs(), pageJs().contains("""'custom_event_onCoverImageViewLoad',{"viewId":"i1","width":6,"height":4}"""))

        // An unknown parentId fails, and t1 can be inserted right after, so the failed call
        // registered nothing.
        pageInvoke("insertTextView", """{"viewId":"t1","parentId":"nope"}""")
        assertTrue(pageJs().contains("insertTextView:fail"))
        pageInvoke("insertTextView", """{"viewId":"t1","label":{"content":"Hi"},"style":{"bgColor":"#ff0000","opacity":0.5}}""")
        assertTrue(pageJs().contains("""{"errMsg":"insertTextView:ok"}"""))
        pageInvoke("updateTextView", """{"viewId":"t1","label":{"content":"Bye"}}""")
        val text = cover("t1")!!
        assertEquals("Bye", (text as android.view.ViewGroup).getChildAt(0).let { (it as TextView).text.toString() })
        assertEquals(0.5f, text.alpha)
        // A down and an up at the same point count as one tap on t1.
        touch(text, MotionEvent.ACTION_DOWN, 3f)
        touch(text, MotionEvent.ACTION_UP, 3f)
        assertTrue(pageJs(), pageJs().contains("'custom_event_onCoverViewTapEvent',{\"viewId\":\"t1\",\"touches\":[{\"clientX\":5"))

        pageInvoke("insertScrollView", """{"viewId":"s1","position":{"width":50,"height":50}}""")
        touch(cover("s1")!!, MotionEvent.ACTION_DOWN, 3f)
        touch(cover("s1")!!, MotionEvent.ACTION_MOVE, 30f)
        assertTrue(pageJs(), pageJs().contains("""'custom_event_onCoverViewScrollEvent',{"viewId":"s1","scrollTop":0}"""))

        // Scales to 0 over 200 ms; idling 300 ms runs past its end, after which the cover is GONE.
        pageInvoke("animateCoverView", """{"viewId":"t1","duration":200,"finalStyle":{"scaleX":0}}""")
        assertTrue(pageJs().contains("animateCoverView:ok"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.GONE, text.visibility)

        pageInvoke("removeTextView", """{"viewId":"t1"}""")
        assertNull(cover("t1"))
        // Removing t1 a second time fails, as the id no longer names a cover.
        pageInvoke("removeTextView", """{"viewId":"t1"}""")
        assertTrue(pageJs().contains("removeTextView:fail"))
    }
}
