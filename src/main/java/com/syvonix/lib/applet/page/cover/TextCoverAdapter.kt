/*
 * Puts a TextView into a text cover's content layout and styles it from the cover's label whenever
 * params are applied.
 */
package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

/**
 * Shows a text cover's label: its content, colour, size in dp and alignment.
 */
internal class TextCoverAdapter(context: Context, cover: CoverTextView) : CoverView(context, cover, cover) {

    val textView = TextView(context)

    override fun attachContent(contentView: FrameLayout) {
        contentView.addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun applyParams(coverParams: CoverParams) {
        // The label is read from the cover's current params, not from the argument. With no label
        // nothing changes, so the old text stays.
        val label = iCover.coverParams.label ?: return
        textView.text = label.content.orEmpty()
        // Colour and font size are set only when given, so earlier values survive. The content is
        // always reset, to empty when it is null.
        label.color?.let { textView.setTextColor(ColorUtil.parseColor(it)) }
        label.fontSize?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
        // Alignment is horizontal only, and any value other than center or right, null included,
        // aligns to the start.
        textView.gravity = when (label.textAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
    }
}
