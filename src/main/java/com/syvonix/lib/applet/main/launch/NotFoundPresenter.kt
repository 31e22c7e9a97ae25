/*
 * Handles a page that failed to load inside one PageView. There is no init block, so whoever
 * creates it must call onCreate. onCreate shows the legal HTML page when the error title matches a
 * not-found string, and the page's error view otherwise. It then reports the page error to the
 * container. It ends the startup timer only when the failing page is the launch page.
 */
package com.syvonix.lib.applet.main.launch

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.ext.localizeMessage
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.support.html.LoadHtmlReason

class NotFoundPresenter(
    activity: FinAppHomeActivity,
    private val pageCore: PageView,
    private val error: Error
) : AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        // The title is compared with the raw not-found string and with the localized not-found
        // notice. Any other title goes to the error view.
        val jumpHomeError =
            (error.title == activity.getString(R.string.fin_applet_page_not_found) ||
                    error.title == localizeMessage(activity.getString(R.string.fin_applet_page_not_found_notice)))
        if (jumpHomeError) {
            showLegalPage()
        } else {
            showErrorView()
        }
        container.onPageError(pageCore.path)
        // A null navigator or a page that is not the launch page skips the timer, so errors on
        // later pages never end startup.
        if (navigator?.isLaunchPage(pageCore.page) == true) {
            loader.getStartupTimer().startOf(
                finAppInfo.appId,
                finAppInfo.appType
            )?.let {
                if (loader.hasEnded()) {
                    eventManager.endStartup(finAppInfo, it, loader.getStatus())
                }
            }
        }
    }

    private fun showLegalPage() {
        pageCore.htmlWebLayout.apply {
            visibility = View.VISIBLE
            loadHtml(LoadHtmlReason.LEGAL)
        }
        pageCore.disablePullDownRefresh()
        pageCore.toastView.hide()
        pageCore.onLaunchPage()
    }

    private fun showErrorView() {
        // Only errCode 12017 shows the error icon; every other code hides it.
        if (error.errCode == 12017) {
            pageCore.errorView.showErrorIcon(true)
        } else {
            pageCore.errorView.showErrorIcon(false)
        }
        // The code is appended before localizing. For example, title "Oops" and code 404 give
        // localizeMessage("Oops(404)").
        pageCore.errorView.setTitle(localizeMessage("${error.title}(${error.errCode})"))
        pageCore.errorView.visibility = View.VISIBLE
    }
}
