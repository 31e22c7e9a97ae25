/*
 * Keeps a 2D canvas's drawing state on top of an anti-aliased Paint and turns it into the paint
 * each kind of drawing needs. The fill and stroke setters store a colour or a shader for each
 * side, and every font setter rebuilds the typeface straight away. toFillPaint, toStrokePaint and
 * toImagePaint each copy this paint and then apply the style, colour, shader and an alpha scaled
 * by globalAlpha. set copies both the base Paint settings and all of these fields from another
 * instance.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface

/**
 * The drawing state of a 2D canvas: the paint's own settings plus the fill and stroke styles,
 * global alpha, font and text baseline, from which the paints of each kind of drawing are made.
 */
class MyPaint : Paint(ANTI_ALIAS_FLAG) {

    private var fillColor: Int = Color.BLACK
    /**
     * When set, a shader decides how the fill looks, but fillColor is still applied with it, and
     * that colour's alpha still scales the result in styled.
     */
    private var fillShader: Shader? = null
    private var strokeColor: Int = Color.BLACK
    private var strokeShader: Shader? = null

    /** 0..255. */
    var globalAlpha: Int = 255

    var fontStyle: String = "normal"
        set(value) {
            field = value
            updateTypeface()
        }

    var textBaseline: String = "alphabetic"

    private var fontFamily: String? = null
    private var fontWeight: String = "normal"

    init {
        // Replaces Paint's default text size with 10, which matches the 10px of the HTML canvas
        // default font.
        textSize = 10f
    }

    fun set(src: MyPaint) {
        super.set(src)
        fillColor = src.fillColor
        fillShader = src.fillShader
        strokeColor = src.strokeColor
        strokeShader = src.strokeShader
        globalAlpha = src.globalAlpha
        fontFamily = src.fontFamily
        fontWeight = src.fontWeight
        // fontStyle is copied last because its setter calls updateTypeface, which must already see
        // the family and weight copied above.
        fontStyle = src.fontStyle
        textBaseline = src.textBaseline
    }

    fun setFontFamily(family: String) {
        // An empty family becomes null, which Typeface.create takes to mean the default family.
        fontFamily = family.ifEmpty { null }
        updateTypeface()
    }

    fun setFontWeight(weight: String) {
        fontWeight = weight
        updateTypeface()
    }

    fun setFillStyle(color: Int) {
        fillColor = color
        fillShader = null
    }

    fun setFillStyle(shader: Shader) {
        // Unlike the colour overload, this keeps fillColor, whose alpha still applies on top of
        // the shader.
        fillShader = shader
    }

    fun setStrokeStyle(color: Int) {
        strokeColor = color
        strokeShader = null
    }

    fun setStrokeStyle(shader: Shader) {
        strokeShader = shader
    }

    /**
     * Each call returns a new copy of this paint, so changing the result leaves the stored state
     * untouched.
     */
    fun toFillPaint(): Paint = styled(Style.FILL, fillColor, fillShader)

    fun toStrokePaint(): Paint = styled(Style.STROKE, strokeColor, strokeShader)

    /** For images: only the global alpha and the paint's own settings apply. */
    fun toImagePaint(): Paint = Paint(this).also { it.alpha = globalAlpha }

    /** The baseline y at which text whose [textBaseline] is at [y] is drawn. */
    fun getTextBaselineYOf(y: Float): Float {
        val metrics = fontMetrics
        // Ascent is negative and descent positive. For "top", with ascent -8 at y 20, the baseline
        // lands at 28; unknown values keep y as the alphabetic baseline.
        return when (textBaseline) {
            "top", "hanging" -> y - metrics.ascent
            "middle" -> y - (metrics.ascent + metrics.descent) / 2
            "bottom", "ideographic" -> y - metrics.descent
            else -> y
        }
    }

    private fun styled(style: Style, color: Int, shader: Shader?): Paint = Paint(this).also {
        it.style = style
        it.color = color
        it.shader = shader
        // Alpha is set after color because setting the color replaces the alpha. For example, a
        // colour alpha of 128 with globalAlpha 127 gives 128*127/255 = 63, since the division
        // truncates.
        it.alpha = Color.alpha(color) * globalAlpha / 255
    }

    private fun updateTypeface() {
        // "bold", "bolder" or a number of 600 or more counts as bold. "500", "normal", "lighter"
        // and any other non-number count as regular.
        val bold = fontWeight == "bold" || fontWeight == "bolder" || (fontWeight.toIntOrNull() ?: 0) >= 600
        val italic = fontStyle == "italic" || fontStyle == "oblique"
        val style = when {
            bold && italic -> Typeface.BOLD_ITALIC
            bold -> Typeface.BOLD
            italic -> Typeface.ITALIC
            else -> Typeface.NORMAL
        }
        // Only the bold and italic bits are derived here, and they are applied to the family, or
        // to the default family when fontFamily is null.
        typeface = Typeface.create(fontFamily, style)
    }
}
