package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

/**
 * The activity's window for video players taken out of their pages; covers can sit on it.
 */
class PlayerWindowView(context: Context) : FrameLayout(context) {

    private var fullScreen = false

    fun isFullScreen(): Boolean = fullScreen

    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    fun isShowing(): Boolean = visibility == VISIBLE && childCount > 0
}
