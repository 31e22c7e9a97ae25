/*
 * A FrameLayout that sends every setLayoutTransition call through a device check. The transition
 * is dropped on one device model and applied normally everywhere else.
 */
package com.syvonix.lib.applet.page

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

internal class SafeFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    override fun setLayoutTransition(transition: LayoutTransition?) {
        setLayoutTransitionCompatibility(transition)
    }

    // Skips setting a layout transition on GiONEE GN9008 devices running API 22
    private fun setLayoutTransitionCompatibility(transition: LayoutTransition?) {
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1
            && Build.BRAND == "GiONEE"
            && Build.PRODUCT == "GN9008"
        ) {
            // On that device the current transition stays as it was, even when null is passed.
            return
        }
        super.setLayoutTransition(transition)
    }

}
