/*
 * Holds a single reason value, LEGAL, for showing a layout's own page.
 */
package com.syvonix.lib.applet.support.html

/**
 * Why a web layout shows a page of its own instead of the applet's: [LEGAL] for a page that may
 * not be shown, such as one that does not exist.
 */
enum class LoadHtmlReason {
    LEGAL
}
