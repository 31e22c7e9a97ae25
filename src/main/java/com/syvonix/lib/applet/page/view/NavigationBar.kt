/*
 * Inflates the bar's layout, then keeps two things in step after every window layout: the
 * capsule's vertical position and the title's side padding. attachCapsuleView registers a single
 * global layout listener, on the first attach only, that runs placeCapsule and updateTitleInsets.
 * The setters that change the left button or the capsule rule call updateTitleInsets directly. The
 * back button falls back to the activity's back handling when no listener is set, and its tint
 * follows the title colour.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * Title bar: a back button on the left and a centred title in a 44dp row. Any top padding (the
 * status bar inset) goes above that row. An attached capsule is kept level with the row.
 */
class NavigationBar : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    private val content: View
    private val titleView: TextView
    private val leftButton: ImageView
    private var onLeftButtonClickListener: View.OnClickListener? = null
    private var adaptToCapsule = false
    private var capsuleView: CapsuleView? = null
    private var capsuleAnchor: View? = null

    /**
     * Held in a field so that one and the same listener instance is registered.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        placeCapsule()
        updateTitleInsets()
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_navigation_bar, this, true)
        content = findViewById(R.id.navigationBarContent)
        titleView = findViewById(R.id.navigationBarTitle)
        leftButton = findViewById(R.id.navigationBarLeftButton)
        // A background already set through XML attributes is kept; only a bar with none becomes
        // white.
        if (background == null) {
            setBackgroundColor(Color.WHITE)
        }
        // Starts the icon in the title's current colour; setTitleTextColor keeps the two matched
        // afterwards.
        leftButton.imageTintList = ColorStateList.valueOf(titleView.currentTextColor)
        // Without a listener of its own the back button behaves as the system back key.
        leftButton.setOnClickListener {
            val listener = onLeftButtonClickListener
            if (listener != null) {
                listener.onClick(it)
            } else {
                (context as? Activity)?.onBackPressed()
            }
        }
        // Sets the title's initial padding before any capsule is attached.
        updateTitleInsets()
    }

    fun setTitle(title: String?) {
        titleView.text = title ?: ""
    }

    /** The back button takes the title's colour too. */
    fun setTitleTextColor(color: Int) {
        titleView.setTextColor(color)
        leftButton.imageTintList = ColorStateList.valueOf(color)
    }

    /** When set, the title keeps clear of an attached capsule. */
    fun setAdaptToCapsule(adapt: Boolean) {
        adaptToCapsule = adapt
        updateTitleInsets()
    }

    fun setLeftButtonVisible(visible: Boolean) {
        leftButton.visibility = if (visible) View.VISIBLE else View.GONE
        updateTitleInsets()
    }

    fun setOnLeftButtonClickListener(listener: View.OnClickListener?) {
        onLeftButtonClickListener = listener
    }

    /**
     * Shows the capsule and keeps its vertical centre on the anchor's, or on this bar's title row
     * when anchor is null, after every layout of the window. The capsule is moved by translation
     * only, so it stays where its own parent put it.
     */
    fun attachCapsuleView(capsuleView: CapsuleView, anchor: View?) {
        // Checked before the field is replaced, so attaching a second capsule reuses the
        // registered listener instead of adding another.
        val first = this.capsuleView == null
        this.capsuleView = capsuleView
        this.capsuleAnchor = anchor
        capsuleView.visibility = View.VISIBLE
        if (first) {
            viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        }
        // Also placed now in case a layout already happened. If sizes are not known yet,
        // placeCapsule returns early and the listener tries again.
        placeCapsule()
        updateTitleInsets()
    }

    private fun placeCapsule() {
        val capsule = capsuleView ?: return
        val target = capsuleAnchor ?: content
        val capsuleBox = capsule.buttonContainer
        // Before both views are attached and measured, the window positions mean nothing, so this
        // waits for a later layout pass.
        if (!isAttachedToWindow || !capsule.isAttachedToWindow || target.height == 0 || capsuleBox.height == 0) {
            return
        }
        val targetLocation = IntArray(2)
        val capsuleLocation = IntArray(2)
        target.getLocationInWindow(targetLocation)
        capsuleBox.getLocationInWindow(capsuleLocation)
        // This is the centre-to-centre gap in window coordinates. A target at y 100 with height 44
        // has its centre at 122, and a box at y 110 with height 32 has its centre at 126. So dy =
        // -4, and the capsule moves up by 4px.
        val dy = (targetLocation[1] + target.height / 2) - (capsuleLocation[1] + capsuleBox.height / 2)
        if (dy != 0) {
            // Added to the current translation because the measured location already includes it.
            // Repeated passes settle at dy 0, which skips the write.
            capsule.translationY += dy
        }
    }

    /**
     * The title is padded equally on both sides, so it stays centred: by the back button's width,
     * or by the capsule's span from the right edge when the bar adapts to it, whichever is more.
     */
    private fun updateTitleInsets() {
        val density = resources.displayMetrics.density
        // 16dp is the least padding on each side, for example 48px at density 3.
        var inset = (16 * density).toInt()
        if (leftButton.visibility != View.GONE) {
            // Uses the button's layout width. A wrap_content or match_parent width is a negative
            // constant and loses to the 16dp minimum.
            inset = maxOf(inset, leftButton.layoutParams.width)
        }
        val capsule = capsuleView
        if (adaptToCapsule && capsule != null && capsule.visibility == View.VISIBLE && capsule.buttonContainer.width > 0) {
            val bar = IntArray(2)
            val box = IntArray(2)
            getLocationInWindow(bar)
            capsule.buttonContainer.getLocationInWindow(box)
            // This is the distance from the capsule's left edge to the bar's right edge, plus 8dp.
            // For example, a bar at x 0 with width 1080, a box at x 800 and density 3 give 280 +
            // 24 = 304.
            val span = bar[0] + width - box[0] + (8 * density).toInt()
            inset = maxOf(inset, span)
        }
        // Skips setPadding when nothing has changed, since this runs on every global layout and a
        // padding change requests another layout.
        if (titleView.paddingLeft != inset || titleView.paddingRight != inset) {
            titleView.setPadding(inset, 0, inset, 0)
        }
    }
}
