/*
 * The contract for whatever owns the confirm bar: it returns the bar and its heights, and shows or
 * hides the bar for a given height.
 */
package com.syvonix.lib.applet.page.input

/**
 * The bar with a done button shown over the keyboard while a textarea is edited.
 */
interface TextAreaConfirmBarManager {
    fun getConfirmBarHeight(): Int
    fun getBarHeightOrDefault(): Int
    fun show(height: Int)
    fun hide()
    fun getConfirmBar(): TextAreaConfirmBar
}
