/*
 * Turns the applet loading page's lifecycle into overridable hooks: attaching the page to a window
 * reports a start, a change of its failure layout to visible reports an error, and detaching
 * reports success. setupLoading must be called to wire this up. It also waits for the container's
 * AppConfig, stores it, then calls onAppletConfigLoaded, and registers this object as a page
 * lifecycle listener on the API dispatcher. The base hooks only log, and the orientation and page
 * callbacks do nothing, so subclasses supply the behaviour.
 */
package com.syvonix.lib.applet.adaptive

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletApiDispatcher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.AppletPage
import com.syvonix.lib.applet.utils.AppHandler

open class AdaptiveLayout(activity: FinAppHomeActivity) : BaseAdaptiveLayout(activity),
    AppletApiDispatcher.LifecycleListener {

    val appHomeActivity: FinAppHomeActivity = activity
    lateinit var appConfig: AppConfig
    private var loadingVisibility = View.VISIBLE
    /**
     * Last seen visibility of the failure layout, compared on each layout pass; it is reset from
     * the live view on attach.
     */
    private var failureVisibility = View.VISIBLE

    /**
     * Read from the container on every access rather than cached.
     */
    val loadingPage: IFinAppletLoadingPage
        get() = appHomeActivity.finAppletContainer.loadingPage

    val rootLayout: ViewGroup
        get() = appHomeActivity.findViewById<RelativeLayout>(R.id.root)

    // 失败页变为可见时回调加载失败
    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Runs on every global layout pass of the window while the loading page is attached.
            val visibility = loadingPage.failureLayout.visibility
            // Reports only a change to VISIBLE, so repeated layout passes while the failure page
            // stays shown report a single error. Every change is stored, so a failure shown again
            // after a hidden retry is reported again.
            if (visibility != failureVisibility) {
                if (visibility == View.VISIBLE) onLoadingError()
                failureVisibility = visibility
            }
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Taking the current state here means a failure page that is already visible at attach
            // time is not reported until it hides and shows again.
            loadingVisibility = loadingPage.loadingLayout.visibility
            failureVisibility = loadingPage.failureLayout.visibility
            onLoadingStart()
            v.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        // Any detach is reported as success, and removing the listener stops failure checks once
        // the page is gone.
        override fun onViewDetachedFromWindow(v: View) {
            onLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Both branches assign appConfig before onAppletConfigLoaded runs. The attach listener is
     * added at once, so loading hooks can fire before the config arrives.
     */
    override fun setupLoading() {
        // 配置尚未获取时，等待容器回调配置
        if (!::appConfig.isInitialized) {
            appHomeActivity.finAppletContainer.addContainerCallback(object :
                FinAppletContainer.ContainerCallback {
                override fun onAppletConfigLoaded(config: AppConfig) {
                    AppHandler.mainHandler().post {
                        // Registration is posted to the main thread, and the safe call skips it
                        // when the dispatcher is null.
                        appHomeActivity.finAppletContainer.apiDispatcher?.addLifecycleListener(
                            this@AdaptiveLayout
                        )
                    }
                    config.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                        override fun onInitialize(config: AppConfig) {
                            appConfig = config
                            this@AdaptiveLayout.onAppletConfigLoaded(config)
                        }
                    })
                }
            })
        } else {
            appConfig.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                override fun onInitialize(config: AppConfig) {
                    appConfig = config
                    onAppletConfigLoaded(config)
                }
            })
        }
        loadingPage.addOnAttachStateChangeListener(attachStateListener)
    }

    open fun onLoadingError() {
        FLog.d(TAG, "onAppletLoadingError")
    }

    open fun onLoadingStart() {
        FLog.d(TAG, "onAppletLoadingStart")
    }

    open fun onLoadingSuccess() {
        FLog.d(TAG, "onAppletLoadingSuccess")
    }

    open fun onAppletConfigLoaded(appConfig: AppConfig) {}

    override fun onPageShow(page: AppletPage) {}

    override fun onPageChanged(page: AppletPage, topPage: AppletPage) {}

    override fun onPageHide(page: AppletPage) {}

    open fun applyOrientation() {}

    companion object {
        internal const val TAG = "MainAdaptive"

    }

}
