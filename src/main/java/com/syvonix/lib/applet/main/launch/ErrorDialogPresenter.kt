/*
 * Handles a failed applet launch. Building the object runs onCreate, which does nothing if the
 * activity is finishing or destroyed. Otherwise it posts UI work that picks a title and message
 * for the error. That work shows them in a modal dialog when customMessage is set, or in the
 * loading page's failure layout otherwise, and then reports the failure. Next, onCreate ends the
 * startup timer and calls container.onLaunchFailed. If onCreate is already on the UI thread,
 * runOnUiThread runs the block inline, so the failure status is set before the timer reads it.
 * From another thread, the timer check can run first. While a dialog is up, a lifecycle observer
 * dismisses it when the activity is destroyed.
 */
package com.syvonix.lib.applet.main.launch

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.ext.localizeMessage
import com.syvonix.lib.applet.rest.model.ApiError

class ErrorDialogPresenter(
    activity: FinAppHomeActivity,
    private val error: Error,
    private val customMessage: Boolean
) : AbsFinAppletState(activity) {

    /**
     * Caches the text of the last dialog built, so a repeat showDialog call with the same text
     * reuses that dialog.
     */
    private var title: String? = null
    private var message: String? = null
    private var dialog: AlertDialog? = null
    private var lifecycleObserver: LifecycleObserver? = null

    init {
        onCreate()
    }

    override fun onCreate() {
        super.onCreate()
        // Returning here also skips the timer check and container.onLaunchFailed.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            // Checks again, because the activity can start finishing between posting and running.
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }
            // A code-specific title wins. Otherwise error.title is localized, with a lambda that
            // supplies the ApiError title for the code (or empty), and the result is localized
            // again.
            val title = resolveErrorTitle(error.errCode)
                ?: localizeMessage(
                    localizeMessage(error.title) {
                        ApiError.getTitleError(error.errCode)?.title ?: ""
                    }
                )
            val text = localizeMessage(error.message)
            if (customMessage) {
                showDialog(title, "${text}(${error.errCode})")
            } else {
                loadingPage.loadingLayout.visibility = View.GONE
                capsuleView.hideMoreButton(needReserveIcon = false, hardwareAccelerated = true)
                // Equal strings would show twice. For example, title and text both "Network error"
                // with code 500 become onLoadingFailure("", "Network error(500)").
                if (title != text) {
                    loadingPage.onLoadingFailure(title, "${text}(${error.errCode})")
                } else {
                    loadingPage.onLoadingFailure("", "${text}(${error.errCode})")
                }
                loadingPage.failureLayout.visibility = View.VISIBLE
                loadingPage.failureLayout.findViewById<TextView>(R.id.tvAppName)?.apply {
                    visibility = View.VISIBLE
                    this.text = finAppInfo.appTitle ?: ""
                }
            }
            // Runs in both branches, so the status is "failure" and the host is told whichever way
            // the error is shown.
            reportFailure(error.errCode, text)
        }
        loader.getStartupTimer().startOf(finAppInfo.appId, finAppInfo.appType)?.let {
            if (loader.hasEnded()) {
                eventManager.endStartup(finAppInfo, it, loader.getStatus())
            }
        }
        container.onLaunchFailed()
    }

    private fun showDialog(title: String, message: String) {
        // registerLifecycle removes any earlier observer first, so this presenter keeps at most
        // one observer.
        registerLifecycle()

        fun build() {
            this.title = title
            this.message = message
            dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    container.close()
                }
                .setCancelable(false)
                .setOnDismissListener {
                    // Once dismissed, the dialog no longer needs to react to activity destruction.
                    unregisterLifecycle()
                }
                .create()
        }

        // No dialog builds a new one. Same title and message show the existing one again. Changed
        // text dismisses it and builds a new one.
        val dialog = this.dialog
        if (dialog == null) {
            build()
        } else {
            if (this.title != title || this.message != message) {
                dialog.dismiss()
                build()
            }
        }

        this.dialog?.show()
    }

    private fun registerLifecycle() {
        unregisterLifecycle()
        this.lifecycleObserver = object : LifecycleListener() {
            override fun onDestroy() {
                // Activity destruction goes through this state's onDestroy, which dismisses the
                // dialog.
                this@ErrorDialogPresenter.onDestroy()
            }
        }
        activity.lifecycleRegistry.addObserver(this.lifecycleObserver!!)
    }

    private fun unregisterLifecycle() {
        lifecycleObserver?.also {
            activity.lifecycleRegistry.removeObserver(it)
        }
        lifecycleObserver = null
    }

    override fun onDestroy() {
        // Dropping the reference means the next showDialog builds a fresh dialog.
        super.onDestroy()
        dialog?.dismiss()
        dialog = null
    }

    private fun reportFailure(code: Int, message: String) {
        loader.setStatus("failure", report = false)
        // Passes the app id, error code and localized text to the host through the AIDL server API
        // named "onAppFailure".
        activity.invokeAidlServerApi("onAppFailure") {
            it.onAppFailure(finAppInfo.appId, code, message)
        }
        recordEvent(message)
    }

    private fun recordEvent(message: String) {
        eventRecorder.onAppletFailure(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finAppInfo.finStoreConfig.apiServer,
            message,
            System.currentTimeMillis()
        )
    }

    // 12023: framework file download failed, 12024: applet file download failed
    private fun resolveErrorTitle(errorCode: Int): String? {
        // Other codes return null, so the caller falls back to the error's own title.
        return when (errorCode) {
            12023 -> {
                activity.getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
            }
            12024 -> {
                activity.getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
            }
            else -> null
        }
    }
}
