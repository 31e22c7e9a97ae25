/*
 * One method builds the watermark view for an activity from the given layout params, the applet's
 * info and an optional extra string, and must return a view.
 */
package com.syvonix.lib.applet.interfaces

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host hook, loaded by class name, that makes the watermark laid over an applet.
 */
interface IFinWatermarkFactory {

    fun createWatermarkView(
        activity: Activity,
        layoutParams: RelativeLayout.LayoutParams,
        appInfo: FinAppInfo,
        watermarkExtra: String?
    ): View
}
