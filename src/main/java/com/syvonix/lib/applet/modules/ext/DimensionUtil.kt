/*
 * Java-callable wrappers that all end in dp2pixels, so the conversion lives in one place. The View
 * overloads use the view's context.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.view.View

/**
 * Converts density-independent pixels to screen pixels, as [dp2pixels] does, for the callers that
 * name it so.
 */
object DimensionUtil {

    @JvmStatic
    fun dpToPx(context: Context, dp: Number): Int = context.dp2pixels(dp)

    @JvmStatic
    fun dpToPx(view: View, dp: Number): Int = dpToPx(view.context, dp)

    @JvmStatic
    fun dp2px(view: View, dp: Int): Int = dpToPx(view.context, dp)

    @JvmStatic
    fun dp2px(context: Context, dp: Number): Int = dpToPx(context, dp)
}
