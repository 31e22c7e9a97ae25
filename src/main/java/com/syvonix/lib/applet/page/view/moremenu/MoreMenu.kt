/*
 * Builds the menu from an inflated layout. The listener supplies the title, description and style
 * each time show() runs. addItem fills the item row with text views, and applyStyle recolours the
 * panel and every item on each show. show() and dismiss() tell the listener only when visibility
 * really flips, so repeated calls are harmless. Item taps, the mask and the cancel button all go
 * through dismiss() first.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.dp2pixels

/**
 * The "more" menu: a dimmed mask over its whole area with a panel at the bottom that shows the
 * listener's title and description, then a row of items, above a cancel button. It starts
 * hidden; show() opens it, and a tap on the mask or on cancel closes it.
 */
class MoreMenu private constructor(context: Context) : FrameLayout(context) {

    companion object {
        /**
         * The constructor is private, so every menu is built here, from an Activity.
         */
        fun create(activity: Activity): MoreMenu {
            return MoreMenu(activity)
        }
    }

    interface MoreMenuListener {
        fun getTitle(): String

        /** 0 is the light panel; any other value the dark one. */
        fun getStyle(): Int

        /**
         * Called only when the menu really goes from hidden to shown or back, never for a repeated
         * show() or dismiss().
         */
        fun onVisibilityChanged(visible: Boolean)

        fun getDescription(): String
    }

    private val panel: LinearLayout
    private val titleView: TextView
    private val descriptionView: TextView
    private val itemsView: LinearLayout
    private val divider: View
    private val cancelView: TextView
    /**
     * Null until setMoreMenuListener is called; show() then uses an empty title, an empty
     * description and the light style.
     */
    private var listener: MoreMenuListener? = null

    init {
        // Inflating with attachToRoot true makes the layout's views children of this frame, which
        // is why the findViewById calls below can find them; they must come after it.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_more_menu, this, true)
        panel = findViewById(R.id.moreMenuPanel)
        titleView = findViewById(R.id.moreMenuTitle)
        descriptionView = findViewById(R.id.moreMenuDescription)
        itemsView = findViewById(R.id.moreMenuItems)
        divider = findViewById(R.id.moreMenuDivider)
        cancelView = findViewById(R.id.moreMenuCancel)
        findViewById<View>(R.id.moreMenuMask).setOnClickListener { dismiss() }
        cancelView.setOnClickListener { dismiss() }
        // The menu starts hidden without telling the listener, since no listener can be set yet.
        visibility = View.GONE
        // Runs last because it resizes panel, which must already be assigned.
        updateOrientation(context.resources.configuration.orientation)
    }

    fun setMoreMenuListener(listener: MoreMenuListener?) {
        this.listener = listener
    }

    /** Adds an item to the row: its [icon] above its [label]; a tap closes the menu and runs [action]. */
    fun addItem(icon: Int, label: String, action: () -> Unit) {
        val item = TextView(context).apply {
            text = label
            textSize = 12f
            gravity = Gravity.CENTER_HORIZONTAL
            setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
            compoundDrawablePadding = context.dp2pixels(6)
            // dismiss() runs before action, so the listener hears the menu close before the item's
            // work starts.
            setOnClickListener {
                dismiss()
                action()
            }
        }
        // Each item is 72 dp wide and as tall as its icon and label; its text colour is only set
        // by applyStyle on the next show().
        itemsView.addView(item, LinearLayout.LayoutParams(context.dp2pixels(72), LayoutParams.WRAP_CONTENT))
    }

    /**
     * Drops every item; addDefaultItems calls it before refilling, so items don't pile up.
     */
    fun clearItems() = itemsView.removeAllViews()

    /** Reads title, description and style from the listener each time it opens. */
    fun show() {
        val listener = this.listener
        val title = listener?.getTitle() ?: ""
        val description = listener?.getDescription() ?: ""
        titleView.text = title
        // An empty title or description is hidden rather than left as a blank line.
        titleView.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        descriptionView.text = description
        descriptionView.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE
        // Style is reapplied on every show, even when already visible, so a changed listener style
        // and newly added items both get coloured.
        applyStyle(listener?.getStyle() ?: 0)
        // INVISIBLE counts as hidden here as well as GONE, so either one leads to VISIBLE and a
        // notification.
        if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
            listener?.onVisibilityChanged(true)
        }
    }

    fun dismiss() {
        // A second dismiss(), or one on a hidden menu, does nothing and tells nobody.
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            listener?.onVisibilityChanged(false)
        }
    }

    private fun applyStyle(style: Int) {
        val light = style == 0
        panel.setBackgroundResource(
            if (light) R.drawable.fin_applet_more_menu_bg_light else R.drawable.fin_applet_more_menu_bg_dark
        )
        titleView.setTextColor(if (light) Color.BLACK else Color.WHITE)
        descriptionView.setTextColor(if (light) Color.GRAY else Color.LTGRAY)
        cancelView.setTextColor(if (light) Color.BLACK else Color.WHITE)
        // The cast holds only while itemsView contains nothing but the TextViews that addItem
        // creates.
        for (i in 0 until itemsView.childCount) {
            (itemsView.getChildAt(i) as TextView).setTextColor(if (light) Color.BLACK else Color.WHITE)
        }
        divider.setBackgroundColor(if (light) 0x1F000000 else 0x33FFFFFF)
    }

    /**
     * In portrait the panel spans the width; in landscape it keeps the screen's short side as its
     * width, centred.
     */
    fun updateOrientation(orientation: Int) {
        // Example: a 1080 × 2340 screen in landscape reports 2340 × 1080, so the panel becomes
        // 1080 px wide, the width it would fill in portrait.
        val metrics = resources.displayMetrics
        val params = panel.layoutParams
        params.width = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            minOf(metrics.widthPixels, metrics.heightPixels)
        } else {
            LayoutParams.MATCH_PARENT
        }
        // Setting layoutParams again is what makes the view request a new layout with the changed
        // width.
        panel.layoutParams = params
    }
}
