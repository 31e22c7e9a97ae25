/*
 * Runnable that refreshes the given page's views when it runs.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.page.AppletPage

internal class PageUpdateRunnable(private val page: AppletPage) : Runnable {
    override fun run() {
        page.refreshViews()
    }
}
