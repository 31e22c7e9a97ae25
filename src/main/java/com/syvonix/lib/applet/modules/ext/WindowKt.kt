/*
 * Two Window helpers set up the status and navigation bars through the legacy systemUiVisibility
 * flags. Both first clear the translucent bar flags. Both then decide whether status bar text
 * should be dark by testing the given colors with ColorUtil.isLightColor, and an explicit bar
 * color wins. Each replaces the decor view's whole flag set rather than adding to it.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager

import com.syvonix.lib.applet.utils.ColorUtil

@JvmOverloads
fun Window.fullScreenOnBySystemUiFlags(
    barColor: Int? = null,
    barContentIsDarkColor: Int? = null,
    isFullScreen: Boolean = false
) {
    val decorView = decorView
    clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    )

    // Fullscreen and immersive sticky are always set; hiding the navigation bar is added only when
    // isFullScreen is true.
    var uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            or View.SYSTEM_UI_FLAG_FULLSCREEN)
    if (isFullScreen) {
        uiOptions = uiOptions or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // an explicit bar color takes precedence over the content color
        when {
            barColor != null -> ColorUtil.isLightColor(barColor)
            barContentIsDarkColor != null -> ColorUtil.isLightColor(barContentIsDarkColor)
            else -> decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR == View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }.also { isDarkText ->
            if (isDarkText) {
                uiOptions = uiOptions or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }
        }
    }
    decorView.systemUiVisibility = uiOptions
}

@JvmOverloads
fun Window.setStatusBarTransparent(
    barColor: Int?,
    barContentIsDarkColor: Int?,
    gapForNavigationBar: Boolean = true
) {
    clearFlags(
        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
    )
    val decorView = decorView
    // statusBarColor is only drawn with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set; without it the
    // colors assigned below have no effect.
    if (gapForNavigationBar) {
        addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }
    // an explicit bar color takes precedence over the content color
    val isDarkText = when {
        barColor != null -> ColorUtil.isLightColor(barColor)
        barContentIsDarkColor != null -> ColorUtil.isLightColor(barContentIsDarkColor)
        else -> false
    }
    if (isDarkText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A transparent bar together with LAYOUT_FULLSCREEN lets content draw beneath the
            // status bar.
            statusBarColor = Color.TRANSPARENT
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        } else {
            // no light status bar before M: darken the bar instead
            statusBarColor = Color.argb(0x4D, 0, 0, 0)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    } else {
        statusBarColor = Color.TRANSPARENT
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    }
}
