/*
 * A cover view that shows text: its TextCoverAdapter displays the label, and the init block
 * attaches the view to the parent layout with its params and page.
 */
package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Cover that shows the text of its params' label; other covers can sit inside it.
 */
internal class CoverTextView(
    context: Context,
    parentLayout: FrameLayout,
    coverParams: CoverParams,
    page: PageView?,
    touchListener: ICover.CoverTouchListener?
) : AbsCoverView<TextCoverAdapter>(context, callback = touchListener) {

    override val coverAdapter = TextCoverAdapter(context, this)

    init {
        // Kotlin runs property initializers and init blocks in declaration order, so coverAdapter
        // is already set when attach runs here.
        attach(parentLayout, coverParams, page)
    }

    override fun addChildCover(cover: ICover<*>) {
        if (cover is View) {
            // A child copies this cover's inScrollCoverView before it is added. A cover that is
            // not a View is ignored without notice.
            cover.coverParams.inScrollCoverView = coverParams.inScrollCoverView
            contentView.addView(cover, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }
}
