/*
 * Java-style helpers that turn a missing number into 0 or a default, and convert dp to pixels
 * through DimensionUtil and pixels back with the display density.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * Number helpers for callers written in Java style.
 */
object NumberUtils {

    @JvmStatic
    fun orZero(value: Int?): Int = value ?: 0

    @JvmStatic
    fun orZero(value: Number?): Number = value ?: 0

    @JvmStatic
    fun nonNull(value: Number?): Number = value ?: 0

    /**
     * The default is used only for null, and the result is always a Double: null with 5 gives 5.0.
     */
    @JvmStatic
    fun orDefault(value: Number?, defaultValue: Number): Double = (value ?: defaultValue).toDouble()

    /** [dp] in screen pixels; 0 when missing. */
    @JvmStatic
    fun toPx(dp: Number?, context: android.content.Context): Int = DimensionUtil.dpToPx(context, dp ?: 0)

    /** [px] screen pixels in dp. */
    @JvmStatic
    fun pxToDp(px: Number, context: android.content.Context): Float = px.toFloat() / context.resources.displayMetrics.density
}

/** This many dp in screen pixels. */
fun Number.toPx(context: android.content.Context): Int = NumberUtils.toPx(this, context)
