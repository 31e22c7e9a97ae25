/*
 * An image cover that draws through its own ImageCoverAdapter and passes each loaded image's size
 * to an optional listener. The internal constructor builds the view and attaches it to its parent
 * in one step.
 */
package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

internal class CoverContainer : AbsCoverView<ImageCoverAdapter> {

    private val sizeListener: SizeChangeListener?
    private val adapter = ImageCoverAdapter(context, this)

    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
                callback: ICover.CoverTouchListener? = null, sizeListener: SizeChangeListener? = null)
            : super(context, attrs, defStyleAttr, callback) {
        this.sizeListener = sizeListener
    }

    /**
     * Children only inherit the inScrollCoverView flag and are not added as views here; a cover
     * that is not a View is ignored.
     */
    override fun addChildCover(cover: ICover<*>) {
        if (cover is View) {
            cover.coverParams.inScrollCoverView = coverParams.inScrollCoverView
        }
    }

    /**
     * attach runs in this body after delegation, when adapter and sizeListener are already
     * initialised.
     */
    internal constructor(context: Context, parent: FrameLayout, coverParams: CoverParams, pageCore: PageView?,
                         callback: ICover.CoverTouchListener?, sizeListener: SizeChangeListener?
    ) : this(context, callback = callback, sizeListener = sizeListener) {
        attach(parent, coverParams, pageCore)
    }

    override val coverAdapter: ImageCoverAdapter
        get() = adapter

    /**
     * The adapter calls this after each load; with no listener the size is dropped.
     */
    fun notifySizeChanged(width: Int, height: Int) {
        sizeListener?.onSizeChanged(this, width, height)
    }

    interface SizeChangeListener {
        fun onSizeChanged(coverContainer: CoverContainer, width: Int, height: Int)
    }

}
