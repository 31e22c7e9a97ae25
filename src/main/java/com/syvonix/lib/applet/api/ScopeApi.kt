/*
 * Base for APIs that show a scope dialog over the current applet's activity and, when it closes,
 * store the chosen scope statuses for that applet. The applet id, activity and scope manager are
 * resolved lazily and cached, so they stay bound to whichever applet was current at first use.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeCustomDialog
import com.syvonix.lib.applet.modules.log.FLog

abstract class ScopeApi(context: Context) : BaseApi(context) {

    private var dialog: AppletScopeCustomDialog? = null

    /**
     * Picks the applet id source by process; a null id becomes an empty string.
     */
    private val appId: String by lazy {
        (if (FinAppClient.isFinAppProcess(context)) FinAppProcessClient.appletProcessApiManager.currentAppletId else FinAppClient.appletApiManager.currentAppletId)
            ?: ""
    }
    private val activity: FinAppHomeActivity? by lazy {
        // Null when the activity is missing or is not a FinAppHomeActivity.
        FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity
    }
    val finAppInfo: FinAppInfo? by lazy {
        FinAppEnv.appContext?.finAppInfo
    }
    private val scopeManager: AppletScopeManager by lazy {
        AppletScopeManager(context, appId)
    }

    /**
     * Any earlier dialog is dismissed first, so each instance keeps at most one dialog; with no
     * activity nothing is shown.
     */
    fun checkScope(view: View) {
        val curActivity =
            activity
        if (curActivity == null) {
            FLog.w(TAG, "activity is null")
        } else {
            this.dialog?.dismiss()
            this.dialog = AppletScopeCustomDialog(curActivity, view).also {
                it.show()
            }
        }
    }

    fun dismiss(list: List<AppletScopeBean>) {
        if (dialog?.isShowing == true) {
            list.forEach {
                FLog.i(TAG, "update ${it.scope}, status: ${it.status}")
                // Internal scopes are logged but not stored.
                if (!AppletScopeBean.INTERNAL_SCOPE_LIST.contains(it.scope)) {
                    scopeManager.updateAppletScope(it)
                }
            }
            dialog?.dismiss()
        } else {
            FLog.w(TAG, "dismiss when dialog is not showing")
        }
    }

    companion object {
        private const val TAG = "ScopeApi"
    }
}
