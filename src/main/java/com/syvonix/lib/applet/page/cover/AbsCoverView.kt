/*
 * A FrameLayout cover laid over a page that tells taps from drags: a press with little movement is
 * reported to the callback as a tap carrying the original down event, while a drag is forwarded to
 * the page's web view through onCoverTouch. attach should run before touches arrive, since it
 * records a parent cover, hands layout to coverAdapter and stores the PageView used for
 * forwarding. Reading coverParams before any assignment throws, because it is lateinit.
 */
package com.syvonix.lib.applet.page.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

abstract class AbsCoverView<T : CoverView>
@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    override val callback: ICover.CoverTouchListener? = null
) : FrameLayout(context, attrs, defStyleAttr), ICover<T> {

    /**
     * contentView is this view itself, so child content and layout go straight into this
     * FrameLayout.
     */
    override val contentView: FrameLayout by lazy {
        this
    }
    var pageCore: PageView? = null
    private var tapPending: Boolean = false
    /**
     * A copy of the ACTION_DOWN event, replaced on each new down, so the tap reported on ACTION_UP
     * carries the down position.
     */
    private var downEvent: MotionEvent? = null

    override lateinit var coverParams: CoverParams

    override var parentCover: ICover<*>? = null

    fun attach(parent: FrameLayout, coverParams: CoverParams, pageCore: PageView?) {
        // parentCover is set only when parent implements ICover; otherwise it keeps its earlier
        // value.
        if (parent is ICover<*>) {
            parentCover = parent
        }
        coverAdapter.attach(parent, coverParams)
        this.pageCore = pageCore
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    override fun addChildCover(cover: ICover<*>) {

    }

    private fun dispatchToWebView(activeTouch: Boolean, event: MotionEvent?) {
        // CoverScrollView.addChildCover sets this flag, so covers inside a scroll cover never send
        // touches to the web view.
        if (this.coverParams.inScrollCoverView == true) return
        pageCore?.pageWebView?.onCoverTouch(activeTouch, event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // On down the web view gets (false, null), meaning the cover holds no active
                // touch.
                dispatchToWebView(false, null)
                tapPending = true
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // A move beyond 10px on either axis turns the gesture into a drag; e.g. down at
                // (100,100) and move to (111,100). So does a move with no recorded down. Once a
                // drag, every later move of the gesture is forwarded.
                if (!tapPending || downEvent == null
                    || abs(event.x - downEvent!!.x) > 10f
                    || abs(event.y - downEvent!!.y) > 10f
                ) {
                    tapPending = false
                    dispatchToWebView(true, event)
                    // Returning false reports the drag move as not handled by this view.
                    return false
                }
                dispatchToWebView(false, null)
            }
            MotionEvent.ACTION_UP -> {
                // A tap is reported only if no move since the last down broke the 10px limit and
                // no cancel arrived.
                if (tapPending && downEvent != null) {
                    callback?.onCoverTap(this, downEvent!!)
                }
                dispatchToWebView(false, null)
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel only drops the pending tap; nothing is sent to the web view.
                tapPending = false
            }
            else -> {
            }
        }
        // Every action except a drag move is consumed, so this view keeps receiving the rest of
        // the gesture.
        return true
    }
}
