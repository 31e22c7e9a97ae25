package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/**
 * The scopes the user has granted or refused to the applet [appId], kept across runs; a scope
 * not answered yet, or asked for always, is put to the user in a dialog.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    private val prefs = context.getSharedPreferences("fin_applet_scope", Context.MODE_PRIVATE)

    fun getScopeStatus(scope: String): AppletScopeBean.Status? =
        prefs.getString("$appId/$scope", null)?.let { AppletScopeBean.Status.valueOf(it) }

    /** Tells [callback] whether every scope of [request] is granted. */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        requestNext(request.requestScopeList.iterator(), request.isAlwaysRequest(), callback)
    }

    private fun requestNext(scopes: Iterator<AppletScopeBean>, always: Boolean, callback: (Boolean) -> Unit) {
        if (!scopes.hasNext()) return callback(true)
        val scope = scopes.next().scope
        when (if (always) null else getScopeStatus(scope)) {
            AppletScopeBean.Status.ALLOW -> requestNext(scopes, always, callback)
            AppletScopeBean.Status.DISALLOW -> callback(false)
            null -> AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.fin_applet_scope_request, scope))
                .setCancelable(false)
                .setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> requestNext(scopes, always, callback) }
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> callback(false) }
                .show()
        }
    }

    /** Keeps the user's answer for [scope]. */
    fun authResultCallback(scope: String, granted: Boolean) {
        updateAppletScope(AppletScopeBean(scope, if (granted) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW))
    }

    fun updateAppletScope(bean: AppletScopeBean) {
        val status = bean.status ?: return
        prefs.edit().putString("$appId/${bean.scope}", status.name).apply()
        IScopeStatusChangeHandler.getInstance(context)?.onScopeStatusChange(context, appId, bean.scope, status)
    }
}
