/*
 * Shows a bottom-anchored dialog that cannot be cancelled, with the app's avatar, title and type
 * badge above a view supplied by the caller. While the dialog is started, a lifecycle observer is
 * registered on the host activity so that destroying the activity dismisses the dialog. The
 * observer is removed again on stop. Orientation reports from the root layout and regained window
 * focus both reapply the system-bar styling: full screen in landscape and a transparent status bar
 * otherwise.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.orEmptyString
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.OrientationListenLayout

internal class AppletScopeCustomDialog(
    private val activity: FinAppHomeActivity,
    private val customView: View
) : Dialog(activity, R.style.FinCommonDialogTheme) {

    /**
     * Lazy, so the activity's appContext is read on first use in onCreate rather than at
     * construction.
     */
    private val appContext: FinAppContext by lazy {
        activity.appContext
    }

    private val lifecycleObserver by lazy {
        object : LifecycleListener() {
            override fun onDestroy() {
                dismiss()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_custom_dialog)
        // Back presses and outside taps cannot close the dialog; it closes only through code such
        // as the destroy observer.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        findViewById<OrientationListenLayout>(R.id.root)
            .setOnOrientationChangedListener { orientation ->
                onOrientationChanged(orientation)
            }
        // A null avatar is passed on as an empty string.
        context.loadImage(findViewById<RoundedImageView>(R.id.finIvAvatar), appContext.finAppInfo.appAvatar ?: "")
        val appTitle = appContext.finAppInfo.appTitle.orEmptyString()
        if (appTitle.isEmpty()) {
            // An empty title falls back to a fixed text run through toErrorMessage.
            findViewById<TextView>(R.id.finTvTitle).text = "小程序".toErrorMessage()
        } else {
            findViewById<TextView>(R.id.finTvTitle).text = appTitle
        }
        setAppType()

        // These params replace any the custom view already had: full width, with height wrapping
        // its content.
        customView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        findViewById<LinearLayout>(R.id.llContentRoot).addView(customView)
    }

    override fun onStart() {
        super.onStart()
        // Registering here and removing in onStop keeps the observer attached only between start
        // and stop.
        activity.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.let {
            // Full width plus bottom gravity makes the dialog sit as a sheet along the bottom
            // edge.
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun onStop() {
        super.onStop()
        activity.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    private fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.fullScreenOnBySystemUiFlags(null, Color.WHITE)
        } else {
            window?.setStatusBarTransparent(null, Color.WHITE, false)
        }
    }

    private fun setAppType() {
        // For "release" apps the badge is hidden and cleared; for other types it shows
        // getAppTypeText unless that text is null or blank.
        if (appContext.finAppInfo.appType == "release") {
            findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
            findViewById<TextView>(R.id.finTvAppType).text = ""
            return
        }
        val appTypeText = appContext.finAppInfo.getAppTypeText(context)
        if (appTypeText.isNullOrBlank()) {
            findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
            findViewById<TextView>(R.id.finTvAppType).text = ""
        } else {
            findViewById<TextView>(R.id.finTvAppType).visibility = View.VISIBLE
            findViewById<TextView>(R.id.finTvAppType).text = appTypeText
        }

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            // Reapplies the styling for the current configuration each time focus returns, so it
            // does not depend only on the layout's orientation callback.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
