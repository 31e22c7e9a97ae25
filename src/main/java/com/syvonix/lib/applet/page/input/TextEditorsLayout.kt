/*
 * A FrameLayout using the PageView's context; setEmbedded(true) makes it fully transparent, but
 * false leaves the current alpha unchanged.
 */
package com.syvonix.lib.applet.page.input

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageView

@SuppressLint("ViewConstructor")
class TextEditorsLayout(val pageCore: PageView) : FrameLayout(pageCore.context) {

    fun setEmbedded(isEmbedded: Boolean) {
        if (isEmbedded) {
            this.alpha = 0.0F
        }
    }
}
