/*
 * A ScrollView cover that holds child covers in an inner FrameLayout and scrolls them, while
 * reporting taps and moves to a ScrollCallback. The secondary constructor wires it in: it records
 * a cover parent, adds contentView as the scroll child, then hands layout to a PlainCoverView
 * adapter. Child covers are flagged inScrollCoverView so AbsCoverView stops forwarding their
 * touches to the web view. Touch handling only observes: ScrollView's own handling always runs and
 * decides the result.
 */
package com.syvonix.lib.applet.page.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

internal class CoverScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    override val callback: ScrollCallback? = null
) : ScrollView(context, attrs, defStyleAttr), ICover<PlainCoverView> {

    /**
     * Use this constructor for a cover placed on a parent; the primary one neither adds
     * contentView nor attaches coverAdapter.
     */
    constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, callback: ScrollCallback?): this(
        context,
        callback = callback
    ){
        if (parent is ICover<*>) {
            parentCover = parent
        }
        // ScrollView allows only one direct child, so contentView takes that place and child
        // covers go into it.
        addView(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        coverAdapter.attach(parent, coverParams)
    }

    override val contentView by lazy {
        FrameLayout(context)
    }

    /**
     * Layout of this scroll view is delegated to this adapter in the constructor and in
     * applyParams.
     */
    override val coverAdapter = PlainCoverView(context, this, this)

    private var tapPending = false
    private var downEvent: MotionEvent? = null

    override lateinit var coverParams: CoverParams

    override var parentCover: ICover<*>? = null

    override fun addChildCover(cover: ICover<*>) {
        // Covers that are not Views are ignored without notice.
        if (cover is View){
            cover.coverParams.inScrollCoverView = true
            contentView.addView(cover, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // With no callback there is nothing to report, so the event goes straight to ScrollView.
        if (callback == null) return super.onTouchEvent(event)
        when (event?.action){
            MotionEvent.ACTION_DOWN -> {
                tapPending = true
                downEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // Every move is reported, even while a tap is still pending.
                callback.onCoverMove(this, event)
                if (downEvent == null) {
                    tapPending = false
                } else {
                    // Same 10px limit as AbsCoverView: down at (100,100) and a move to (100,111)
                    // turns the gesture into a scroll, not a tap.
                    if (abs(event.x - downEvent!!.x) > 10f
                        || abs(event.y - downEvent!!.y) > 10f
                    ) {
                        tapPending = false
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // The tap is reported before ScrollView handles the up event below.
                if (tapPending && downEvent != null) {
                    callback.onCoverTap(this, downEvent!!)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                tapPending = false
            }
            else -> {
            }
        }
        // The result always comes from ScrollView, so reporting never changes whether the event is
        // consumed.
        return super.onTouchEvent(event)
    }

    /**
     * Adds move reports to the tap listener; used only when a callback is given.
     */
    interface ScrollCallback : ICover.CoverTouchListener {
        fun onCoverMove(cover: ICover<*>, event: MotionEvent)
    }
}
