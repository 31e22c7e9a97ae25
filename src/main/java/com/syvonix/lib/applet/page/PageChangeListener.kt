/*
 * Detects page switches by checking the container's current page on each layout change of the
 * observed view. When it differs from the remembered page by path or web view id, the old page is
 * paused and a hide event is recorded. The new page then gets the old page's title and path as its
 * referrer, is resumed, and a show event is recorded. currentPage is the only state and is
 * replaced on each switch. Both events carry the same app fields; hide adds stay time, show adds
 * scene and share depth.
 */
package com.syvonix.lib.applet.page

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.report.model.ExtDataEventInfo

internal class PageChangeListener(
    private val activity: FinAppHomeActivity
) : View.OnLayoutChangeListener {

    /**
     * Stays null until the first layout change that finds a page, and afterwards holds the page
     * last reported as shown.
     */
    private var currentPage: PageView? = null // 首页/当前页

    private val appletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Nothing happens until the container has a current page with a page core.
        val pageCore = appletContainer.getCurrentPage()?.pageCore
        if (pageCore == null) {
            FLog.d(TAG, "onLayoutChange pageCore is null")
            return
        }
        FLog.d(TAG, "onLayoutChange pageCore pageId : ${pageCore.pageWebView.viewId} & pagePath : ${pageCore.path}")
        // Repeated layout changes of the same page are ignored, so each switch is reported only
        // once.
        if (isSamePage(currentPage, pageCore)) {
            FLog.d(TAG, "onLayoutChange isSamePage")
            return
        }
        // On the first page currentPage is null, so the referrer stays an empty PageReferrerInfo
        // and no hide event is sent.
        val lastPageInfo = PageReferrerInfo()
        // 上一页信息
        currentPage?.let {
            // The old page's close type is taken from the way the new page was opened.
            it.closeType = pageCore.openType
            lastPageInfo.title = it.page.getNavigationBarTitleByPath(it.path)
            lastPageInfo.pagePath = it.path
            reportPageHide(it)
        }
        currentPage = pageCore
        // If page is null, no referrer is set.
        pageCore.page?.referrer = lastPageInfo
        reportPageShow(pageCore)
    }

    /**
     * A null on either side counts as a different page. Otherwise both the path and the web view
     * id must match.
     */
    private fun isSamePage(pageCore1: PageView?, pageCore2: PageView?): Boolean {
        if (pageCore1 == null && pageCore2 == null) {
            return false
        } else if (pageCore1 == null) {
            return false
        } else if (pageCore2 == null) {
            return false
        }
        return pageCore1.path == pageCore2.path && pageCore1.pageWebView.viewId == pageCore2.pageWebView.viewId
    }

    private fun reportPageHide(pageCore: PageView) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FLog.d(TAG, "onPageHide pageId : $pageId & pagePath : $pagePath")
        // The page is paused before its hide event is built.
        pageCore.onPause()
        val finAppInfo = activity.mFinAppInfo
        // Divided as a float, so a showDuration of 2500 gives a stay time of 2.5.
        val stayTime = pageCore.showDuration / 1000f
        val extInfo = ExtDataEventInfo.createExtInfo(null, pageCore, stayTime, null, null)
        // Missing text fields are sent as empty strings, and the sequence goes through
        // NumberUtils.orZero.
        eventRecorder.recordPageHideEvent(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                NumberUtils.orZero(finAppInfo.sequence),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion
                        ?: "",
                finAppInfo.groupId ?: "",
                appletContainer.getFinStoreConfig().apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis(),
                extInfo
        )
    }

    private fun reportPageShow(pageCore: PageView) {
        val pageId = pageCore.pageWebView.viewId
        val pagePath = pageCore.path
        FLog.d(TAG, "onPageShow pageId : $pageId & pagePath : $pagePath")
        // The page is resumed before its show event is built.
        pageCore.onResume()
        val finAppInfo = activity.mFinAppInfo
        val startParams = finAppInfo.startParams
        // Stay time is null here. Scene becomes an empty string and share depth goes through
        // orZero when the start params are missing.
        val extInfo = ExtDataEventInfo.createExtInfo(
                null,
                pageCore,
                null,
                startParams?.scene ?: "",
                NumberUtils.orZero(startParams?.shareDepth)
        )
        eventRecorder.recordPageShowEvent(
                finAppInfo.appId ?: "",
                finAppInfo.appVersion ?: "",
                NumberUtils.orZero(finAppInfo.sequence),
                finAppInfo.isGrayVersion,
                finAppInfo.frameworkVersion
                        ?: "",
                finAppInfo.groupId ?: "",
                appletContainer.getFinStoreConfig().apiServer,
                pageId.toString(),
                pagePath,
                System.currentTimeMillis(),
                extInfo
        )
    }

    companion object {
        private const val TAG = "OnPageChangeListener"
    }
}
