package com.syvonix.lib.applet.modules.ext

import android.content.Context

/** The width of the area the app is shown in, in pixels, without the system bars. */
fun Context.getDisplayWidth(): Int = resources.displayMetrics.widthPixels
