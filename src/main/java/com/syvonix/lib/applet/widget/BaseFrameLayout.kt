package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

/**
 * The FrameLayout the library's layouts derive from.
 */
open class BaseFrameLayout(context: Context) : FrameLayout(context)
