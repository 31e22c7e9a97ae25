package com.syvonix.lib.applet.page.cover

import android.content.Context
import android.widget.FrameLayout

/**
 * Holds a page's covers: one layout scrolls with the page, another stays fixed over it.
 */
class CoversLayout(context: Context) : FrameLayout(context)
