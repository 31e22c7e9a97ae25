package com.syvonix.lib.applet.page

/**
 * Referrer Information
 *
 * @param title  referrer Title
 * @param pagePath referrer Path
 */
data class PageReferrerInfo(
    var title: String = "",
    var pagePath: String = ""
)
