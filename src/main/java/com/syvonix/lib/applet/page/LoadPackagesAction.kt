/*
 * Fetches the packages for the page view's path and shows a loading toast while progress is
 * reported. The toast is hidden when the fetch succeeds or fails. On success the packages go into
 * the app service web view, whose callback marks the service as loaded and notifies the page view.
 * The page web view is then prepared and the page is loaded. On failure an error is shown on the
 * page view. The UI work runs through runOnUiThread.
 */
package com.syvonix.lib.applet.page

import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.ext.toPagePath
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

@Suppress("UNUSED")
internal class LoadPackagesAction(
    private val pageView: PageView
) : (AsyncContext<PageView>) -> Unit {

    override fun invoke(ac: AsyncContext<PageView>) {
        // This local flag is shared by all three callbacks. The toast is shown once until success
        // or error clears the flag, and it is hidden only if it was shown.
        var isLoading = false
        pageView.repository.getPackageManager()
            .fetchPackages(
                pageView.path.toPagePath(),
                object : FinCallback<List<Package>> {
                    override fun onProgress(progress: Int, status: String) {
                        if (!isLoading) {
                            isLoading = true
                            pageView.activity.runOnUiThread {
                                // The toast takes a JSON string whose title is the localized
                                // loading text.
                                pageView.toastView.show(
                                    true,
                                    "{\"title\":\"${pageView.activity.getString(R.string.fin_applet_loading)}\"}"
                                )
                            }
                        }
                    }

                    override fun onSuccess(result: List<Package>) {
                        pageView.activity.runOnUiThread {
                            if (isLoading) {
                                isLoading = false
                                pageView.toastView.hide()
                            }

                            // Preparing and loading the page follow right after this call, without
                            // waiting for its callback. isAppServiceLoaded and onAppServiceLoaded
                            // mark when the service side has finished.
                            pageView.appServiceWebView.loadPackageJs(result, object : ValueCallback<String> {
                                override fun onReceiveValue(value: String) {
                                    val content = String.format("notifyServiceLoadPackageJs, %s", value)
                                    FLog.d("PageCore", content)
                                    pageView.isAppServiceLoaded = true
                                    pageView.onAppServiceLoaded()
                                }

                            })
                            pageView.preparePageWebView()
                            pageView.loadPage()
                        }
                    }

                    override fun onError(code: Int, message: String?) {
                        pageView.activity.runOnUiThread {
                            if (isLoading) {
                                isLoading = false
                                pageView.toastView.hide()
                            }

                            val defaultMsg =
                                pageView.activity.getString(R.string.fin_applet_page_not_found)
                            // A message equal to the localized not-found text is shown as it is.
                            // Any other message, null included, is first passed through
                            // toErrorMessage.
                            pageView.showError(code, if (message != defaultMsg) message.toErrorMessage() else defaultMsg)
                        }
                    }
                })
    }

}
