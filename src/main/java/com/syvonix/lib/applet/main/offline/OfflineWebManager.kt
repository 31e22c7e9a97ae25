package com.syvonix.lib.applet.main.offline

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.captureBitmap
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.setStatusBarColor
import com.syvonix.lib.applet.modules.ext.setWindowColor
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.utils.AssetUtil
import com.syvonix.lib.applet.utils.FileDigest
import com.syvonix.lib.applet.widget.OrientationListenLayout
import java.io.File
import org.json.JSONObject

class OfflineWebManager(val activity: FinAppHomeActivity, private val apisManager: ApisManager) : OrientationListenLayout.OnOrientationChangedListener {

    companion object {
        private const val TAG = "OfflineWebManager"
    }

    /**
     * Inflated against the container for layout params but not attached; the left button stays
     * hidden until the page has history.
     */
    val container: ViewGroup by lazy {
        val parent = activity.findViewById<View>(R.id.container) as ViewGroup
        val v = activity.layoutInflater.inflate(R.layout.fin_applet_offline_web, parent, false) as ViewGroup
        v.findViewById<NavigationBar>(R.id.navigationBar).run {
            setAdaptToCapsule(true)
            setLeftButtonVisible(false)
        }
        return@lazy v
    }

    private val navigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }

    private val webLayout by lazy { HtmlWebLayout(activity, activity.mAppConfig, apisManager, null, null, object: HtmlWebLayout.Listener {
        override fun onReceivedTitle(title: String) {
            navigationBar.setTitle(title)
        }

        override fun updateLeftButton() {
            this@OfflineWebManager.updateLeftButton()
        }
    }) }

    private val capsuleView by lazy {
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }

    private val moreMenu by lazy { MoreMenu.create(activity) }
    private var moreMenuAdded = false

    private var coldStartReported = false

    private fun showMoreMenu() {
        // The menu view and its listener are added once; later clicks only show it again.
        if (moreMenuAdded) {
            return
        }
        moreMenuAdded = true
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        }
        container.addView(moreMenu, params)
        moreMenu.setMoreMenuListener(object : MoreMenu.MoreMenuListener {
            override fun getTitle(): String {
                return ""
            }

            override fun getStyle(): Int {
                return 0
            }

            override fun onVisibilityChanged(visible: Boolean) {
            }

            override fun getDescription(): String {
                return ""
            }
        })

        // Runs after addView so applyOrientation no longer returns early and the initial
        // orientation is applied.
        applyOrientation(activity.screenOrientation())
    }

    private fun updateLeftButton() {
        // The back button is shown only while the web view has history to go back to.
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun setupViews() {
        // Landscape hides the status bar entirely; portrait keeps it and only recolors it.
        if (activity.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setWindowColor(Color.BLACK, statusBarVisible = false)
        } else {
            activity.setStatusBarColor(Color.BLACK, null)
        }
        capsuleView.setButtonStyle("dark")
        capsuleView.setOnMoreButtonClickListener(View.OnClickListener {
            showMoreMenu()
            moreMenu.show()
        })
        navigationBar.run {
            setTitleTextColor(Color.BLACK)
            setOnLeftButtonClickListener(View.OnClickListener {
                webLayout.goBack()
            })
        }
        // In landscape the navigation bar gets no top inset padding
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { _, insets ->
            navigationBar.setPadding(navigationBar.paddingLeft,
                    if (activity.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                        0
                    } else {
                        insets.systemWindowInsetTop
                    },
                    navigationBar.paddingRight,
                    navigationBar.paddingBottom)
            insets
        }
        ViewCompat.requestApplyInsets(navigationBar)

        // The same web container both reports orientation changes and hosts the web layout.
        container.findViewById<OrientationListenLayout>(R.id.webContainer).setOnOrientationChangedListener(this)
        container.findViewById<OrientationListenLayout>(R.id.webContainer).addView(webLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun loadContent() {
        val sourcePath = activity.mAppConfig.getMiniAppSourcePath(activity)
        // Local applets ship the config as an asset, so it is copied into sourcePath before the
        // existence check below.
        if (AppletCacheManager.isLocalApplet(activity.appId)) {
            AssetUtil.extractAssetFile(activity, "packageExtConfig.json", activity.mAppConfig)
        }
        val configFile = File("$sourcePath/packageExtConfig.json")
        if (configFile.exists()) {
            val configJson = JSONObject(configFile.readText())
            val miniprogramRoot = configJson.optString("miniprogramRoot")
            val entryFile = configJson.optString("entryFile")
            FLog.d(TAG, "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile")
            // This copy must follow parsing, because the asset name comes from miniprogramRoot in
            // the config.
            if (AppletCacheManager.isLocalApplet(activity.appId)) {
                AssetUtil.extractAssetFile(activity, miniprogramRoot, activity.mAppConfig)
            }
            val url = FileDigest.getFileUrl(File("$sourcePath/$miniprogramRoot", entryFile))
            val webView = webLayout.webView
            webView.loadUrl(url)
            val appConfig = activity.mAppConfig
            capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(), !appConfig.isHideNavigationBarCloseButton())
            navigationBar.attachCapsuleView(capsuleView, null)
            // Guards against a second transition and duplicate cold_start report when loadContent
            // runs more than once; only a successful load sets it.
            if (!coldStartReported) {
                FLog.d(TAG, "transitionToSuccessState, cold start")
                coldStartReported = true
                activity.finAppletContainer.transitionToSuccessState()
                activity.finAppletContainer.getReporter().getStartupReporter().report("cold_start", "")
            }
        } else {
            // Nothing is loaded, no capsule is attached and no cold start is reported, so a later
            // call can still succeed.
            FLog.e(TAG, "loadContent config file not exists")
        }
    }

    private fun applyOrientation(orientation: Int) {
        // Until the menu is added to the container it has no RelativeLayout params, so the cast
        // below would fail.
        if (!moreMenuAdded) {
            return
        }
        moreMenu.updateOrientation(orientation)
        val params = moreMenu.layoutParams as RelativeLayout.LayoutParams
        val isFloatModel = activity.getAppContext().finAppConfig.isFloatModel()
        // Portrait or float mode keeps the menu aligned to the web area's top; landscape otherwise
        // lets it span the whole container.
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isFloatModel) {
            params.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        } else {
            params.removeRule(RelativeLayout.ALIGN_TOP)
        }
        // Reassigning the params makes the rule change take effect on the next layout.
        moreMenu.layoutParams = params
    }

    /**
     * Captures the web view only, without the navigation bar or capsule.
     */
    fun captureScreenshot(fillColor: Boolean): Bitmap {
        return captureBitmap(webLayout.webView, fillColor)
    }

    override fun onOrientationChanged(orientation: Int) {
        applyOrientation(orientation)
    }
}
