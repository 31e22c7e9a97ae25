/*
 * Adds nothing to FinWebView but a pass-through for the frame's HTML and a switch for each scroll
 * bar.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context

/**
 * The web view of a page whose content the framework's frame shows, such as a mini-game's frame.
 */
class FinPageWebView(context: Context) : FinWebView(context) {

    /** The frame's HTML as loaded: the system engine takes it as the framework ships it. */
    fun wrapGameHtml(html: String): String = html

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        isHorizontalScrollBarEnabled = horizontal
        isVerticalScrollBarEnabled = vertical
    }
}
