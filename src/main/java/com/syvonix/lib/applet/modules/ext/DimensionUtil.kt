package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

/**
 * Converts density-independent pixels to screen pixels.
 */
object DimensionUtil {

    @JvmStatic
    fun dpToPx(context: Context, dp: Number): Int = (dp.toFloat() * context.resources.displayMetrics.density + 0.5f).toInt()

    @JvmStatic
    fun dp2px(view: View, dp: Int): Int = dpToPx(view.context, dp)

    @JvmStatic
    fun dp2px(context: Context, dp: Number): Int = dpToPx(context, dp)
}
