/*
 * Shows a centered, full-width hint dialog about adding the applet to the home screen, filled with
 * the host app's label. onCreate inflates the layout, and bindViews wires the orientation listener
 * and the two buttons. The root layout then reports orientation changes back to
 * onOrientationChanged, and regaining window focus reapplies the same system bar choice from the
 * current configuration. The detail button opens a help page built from the store's apiServer in
 * WebViewActivity and closes the dialog.
 */
package com.syvonix.lib.applet.modules.shortcut.hint

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.widget.OrientationListenLayout

class ShortcutHintDialog(context: Context, private val appInfo: FinAppInfo) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)
        bindViews()
    }

    override fun onOrientationChanged(orientation: Int) {

        // Landscape switches the window to full screen, while any other orientation keeps a
        // transparent status bar; both use white.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.fullScreenOnBySystemUiFlags(null, Color.WHITE)
        } else {
            window?.setStatusBarTransparent(null, Color.WHITE)
        }
    }

    override fun onStart() {
        super.onStart()
        window?.run {
            // This is set in onStart because that runs each time the dialog is shown.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Applies the bar style whenever the dialog gains focus, reading the orientation from
            // the current configuration instead of waiting for the layout listener.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    @SuppressLint("StringFormatInvalid")
    private fun bindViews() {
        val root = findViewById<OrientationListenLayout>(R.id.root)
        root.setOnOrientationChangedListener(this)

        var app: ApplicationInfo?
        try {
            app = context.packageManager.getApplicationInfo(context.packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            app = null
        }
        // Falls back to the label "App" when the host package's info cannot be found.
        val name = app?.let { context.packageManager.getApplicationLabel(it) } ?: "App"
        val tvHintContent = findViewById<TextView>(R.id.tvHintContent)
        tvHintContent.text = context.getString(R.string.fin_applet_add_to_desktop_hint_content, name)

        val tvBack = findViewById<TextView>(R.id.tvBack)
        tvBack.setOnClickListener {
            cancel()
        }
        val tvDetail = findViewById<TextView>(R.id.tvDetail)
        tvDetail.setOnClickListener {
            // The URL is apiServer with a fixed path appended; the page opens with the more-menu
            // desktop title and the appId, and the dialog is then cancelled.
            val url = appInfo.finStoreConfig.apiServer + "/mop/scattered-page/#/save-desktop-error"
            WebViewActivity.start(
                    context,
                    url,
                    context.getString(R.string.fin_applet_more_menu_desktop),
                    "close",
                    appId = appInfo.appId
            )
            cancel()
        }
    }
}
