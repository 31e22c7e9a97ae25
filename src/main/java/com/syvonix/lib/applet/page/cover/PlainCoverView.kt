/*
 * A cover with no content of its own and no extra parameters, so only CoverView's shared layout
 * and styling apply.
 */
package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class PlainCoverView(context: Context, iCover: ICover<PlainCoverView>, coverView: FrameLayout)
    : CoverView(context, iCover, coverView) {

    override fun attachContent(contentView: FrameLayout) {
    }

    override fun applyParams(coverParams: CoverParams) {
    }

}
