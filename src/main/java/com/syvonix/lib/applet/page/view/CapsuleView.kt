/*
 * Inflates the capsule layout and keeps its container, the two buttons and the divider between
 * them; it starts in the dark style. setButtonStyle switches the background, the icon tint and the
 * divider colour together. setButtonsVisible and hideMoreButton change which parts show, with the
 * divider tied to the more button. Click listeners are passed straight to the two buttons.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.R

/**
 * The capsule of "more" and "close" buttons at the top right of the applet. Its bounds are what
 * getMenuButtonBoundingClientRect reports: [buttonContainer] is a direct child of this view.
 */
class CapsuleView : FrameLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /** The capsule itself, holding both buttons. */
    val buttonContainer: View
    private val moreButton: ImageView
    private val closeButton: ImageView
    private val divider: View

    init {
        // Attaches the layout to this view so the findViewById calls below can find its children;
        // those calls must follow the inflate.
        LayoutInflater.from(context).inflate(R.layout.fin_applet_capsule_view, this, true)
        buttonContainer = findViewById(R.id.capsuleButtonContainer)
        moreButton = findViewById(R.id.capsuleMoreButton)
        closeButton = findViewById(R.id.capsuleCloseButton)
        divider = findViewById(R.id.capsuleDivider)
        // Every capsule starts dark, with black icons, until a caller picks another style.
        setButtonStyle("dark")
    }

    /**
     * "light" gives white buttons on a dark capsule, for dark navigation bars; anything else
     * ("dark") gives black buttons on a light capsule.
     */
    fun setButtonStyle(style: String) {
        // The comparison is exact, so "Light" or an unknown value takes the dark branch.
        val light = style == "light"
        val color = if (light) Color.WHITE else Color.BLACK
        buttonContainer.setBackgroundResource(
            if (light) R.drawable.fin_applet_capsule_bg_light else R.drawable.fin_applet_capsule_bg_dark
        )
        moreButton.imageTintList = ColorStateList.valueOf(color)
        closeButton.imageTintList = ColorStateList.valueOf(color)
        divider.setBackgroundColor(if (light) 0x4DFFFFFF else 0x33000000)
    }

    fun setOnMoreButtonClickListener(listener: View.OnClickListener?) {
        moreButton.setOnClickListener(listener)
    }

    fun setOnCloseButtonClickListener(listener: View.OnClickListener?) {
        closeButton.setOnClickListener(listener)
    }

    /**
     * The divider shows only between two visible buttons; with neither visible the capsule is
     * hidden, though this view keeps its place.
     */
    fun setButtonsVisible(moreVisible: Boolean, closeVisible: Boolean) {
        moreButton.visibility = if (moreVisible) View.VISIBLE else View.GONE
        closeButton.visibility = if (closeVisible) View.VISIBLE else View.GONE
        divider.visibility = if (moreVisible && closeVisible) View.VISIBLE else View.GONE
        // For example, (false, true) shows only the close button with no divider, and (false,
        // false) keeps the container's space while showing nothing.
        buttonContainer.visibility = if (moreVisible || closeVisible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Hides the more button. With needReserveIcon its place stays empty, so the capsule keeps its
     * width; otherwise the capsule shrinks to the close button. hardwareAccelerated chooses
     * whether the capsule is drawn through a hardware layer.
     */
    fun hideMoreButton(needReserveIcon: Boolean, hardwareAccelerated: Boolean) {
        // The divider follows the more button, since it only separates the two. The close button
        // and the container's own visibility are untouched.
        val hidden = if (needReserveIcon) View.INVISIBLE else View.GONE
        moreButton.visibility = hidden
        divider.visibility = hidden
        // Replaces whatever layer type the container had, so passing false also drops an earlier
        // hardware layer.
        buttonContainer.setLayerType(
            if (hardwareAccelerated) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE, null
        )
    }
}
