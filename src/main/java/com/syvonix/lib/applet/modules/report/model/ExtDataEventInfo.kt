/*
 * Page-side report extras in which every field is optional. Two factories build them. One takes a
 * page view's path, open and close types and referrer. The other is for shares and sets only the
 * scene and depth.
 */
package com.syvonix.lib.applet.modules.report.model

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.page.PageView

/**
 * The page-side extras of a reported event: the page and how it was opened and closed, the page
 * it was opened from, the time it stayed (seconds), and the launch scene and share depth.
 */
data class ExtDataEventInfo(
    val page_path: String? = null,
    val open_type: String? = null,
    val close_type: String? = null,
    val referrer_path: String? = null,
    val stay_time: Float? = null,
    val scene: String? = null,
    val share_depth: Int? = null
) {
    /**
     * createExtInfo takes each page field from pageCore. A null pageCore leaves those fields null,
     * while stay time, scene and depth still pass through.
     */
    companion object {

        /**
         * The extras for an event of [pageCore]'s page; the current page of [activity] is not read.
         */
        @JvmStatic
        fun createExtInfo(
            activity: Activity?,
            pageCore: PageView?,
            stayTime: Float?,
            scene: String?,
            shareDepth: Int?
        ): ExtDataEventInfo = ExtDataEventInfo(
            pageCore?.path,
            pageCore?.openType,
            pageCore?.closeType,
            pageCore?.page?.referrer?.pagePath,
            stayTime,
            scene,
            shareDepth
        )

        /**
         * Only the scene and share depth are set, and all page fields stay null.
         */
        fun createExtShareInfo(context: Context, scene: String, shareDepth: Int) =
            ExtDataEventInfo(scene = scene, share_depth = shareDepth)
    }
}
