/*
 * setWindowColor paints the background and then either goes fullscreen or shows the status bar in
 * the same color through setStatusBarColor. setStatusBarColor chooses dark or light bar content
 * with isLight's brightness test.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowManager

/**
 * Paints the window's background with color and shows or hides the status bar; a shown status bar
 * takes the same color.
 */
fun Activity.setWindowColor(color: Int, statusBarVisible: Boolean) {
    window.setBackgroundDrawable(ColorDrawable(color))
    if (statusBarVisible) {
        // Clearing this flag brings the status bar back if an earlier call hid it.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setStatusBarColor(color, null)
    } else {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }
}

/**
 * Colors the status bar. Its icons and text are dark when contentColor is dark, or, without a
 * contentColor, when the bar itself is light; else they are light.
 */
fun Activity.setStatusBarColor(color: Int, contentColor: Int?) {
    // Translucent status must be off and the window must draw bar backgrounds, or statusBarColor
    // has no effect.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = color
    // Before M there is no light status bar, so the icons stay light.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // For example white with no contentColor has luminance 1.0 and so gets dark content. A
        // black contentColor is not light, so it also gets dark content.
        val darkContent = if (contentColor != null) !isLight(contentColor) else isLight(color)
        val decorView = window.decorView
        @Suppress("DEPRECATION")
        decorView.systemUiVisibility = if (darkContent) {
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}

private fun isLight(color: Int): Boolean {
    // Weighted brightness from 0 to 1; pure red gives 0.299, so red counts as dark.
    val luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255
    return luminance > 0.5
}
