/*
 * Declares what every cover exposes: its params, parent, content layout, tap listener and adapter,
 * along with applyParams to take new params and addChildCover to nest other covers.
 */
package com.syvonix.lib.applet.page.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Contract every cover implements. The manager accepts only tagged views of this type for update,
 * animate and remove.
 */
interface ICover<T : CoverView> {
    var coverParams: CoverParams
    val parentCover: ICover<*>?
    val contentView: FrameLayout
    val callback: CoverTouchListener?
    fun applyParams(coverParams: CoverParams)
    /**
     * T ties each cover to its own CoverView subclass, in the way CoverTextView uses
     * TextCoverAdapter.
     */
    val coverAdapter: T
    fun addChildCover(child: ICover<*>)

    interface CoverTouchListener {
        fun onCoverTap(cover: ICover<*>, event: MotionEvent)
    }
}
