/*
 * Stores each scope's answer in shared preferences under the app id and scope, and asks the user
 * about the rest. requestScope walks the requested scopes in order: a stored allow moves on, and a
 * stored refusal ends with false. An unanswered scope, or any scope when the request is an always
 * request, opens a dialog whose answer either continues or ends the walk. The walk itself does not
 * save answers; authResultCallback and updateAppletScope persist them and notify the host's status
 * change handler.
 */
package com.syvonix.lib.applet.modules.applet_scope

import android.app.AlertDialog
import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/**
 * The scopes the user has granted or refused to the applet [appId], kept across runs; a scope
 * not answered yet, or asked for always, is put to the user in a dialog.
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    /**
     * Keys are appId/scope and values are Status names, so the answers of several applets share
     * one file.
     */
    private val prefs = context.getSharedPreferences("fin_applet_scope", Context.MODE_PRIVATE)

    /**
     * Absent keys give null. valueOf throws on a stored string that is not a Status name.
     */
    fun getScopeStatus(scope: String): AppletScopeBean.Status? =
        prefs.getString("$appId/$scope", null)?.let { AppletScopeBean.Status.valueOf(it) }

    /** Tells [callback] whether every scope of [request] is granted. */
    fun requestScope(request: ScopeRequest, callback: (Boolean) -> Unit) {
        requestNext(request.requestScopeList.iterator(), request.isAlwaysRequest(), callback)
    }

    private fun requestNext(scopes: Iterator<AppletScopeBean>, always: Boolean, callback: (Boolean) -> Unit) {
        // An empty list, or reaching the end of the list, answers true. For example, with A stored
        // as allowed and B unanswered, A is skipped, a dialog asks about B, and B's answer becomes
        // the result.
        if (!scopes.hasNext()) return callback(true)
        val bean = scopes.next()
        // An always request ignores stored answers and asks about every scope.
        when (if (always) null else getScopeStatus(bean.scope)) {
            AppletScopeBean.Status.ALLOW -> requestNext(scopes, always, callback)
            AppletScopeBean.Status.DISALLOW -> callback(false)
            // The walk continues from inside the dialog's answer, so scopes are asked one dialog
            // at a time.
            null -> ask(bean) { granted -> if (granted) requestNext(scopes, always, callback) else callback(false) }
        }
    }

    /**
     * Puts [bean] to the user in a dialog. Where the host names them, its IAuthInfoHandler gives
     * the dialog's title and description, and its ScopeDialogCustomHandler may add a view of its
     * own, hide the text or the buttons, and answer through allow() and deny().
     */
    private fun ask(bean: AppletScopeBean, answer: (Boolean) -> Unit) {
        val config = FinAppEnv.finAppConfig
        // With no applet running under appId there is no info to hand the host: no hooks then.
        val appInfo = FinAppEnv.getAppContext(appId)?.finAppInfo ?: return show(bean, FinAppInfo(), null, null, answer)
        val custom = ScopeDialogCustomHandler.getInstance(config.scopeDialogCustomHandlerClass)
        // Without an auth info handler, the dialog shows the default message and no title.
        val authInfoHandler = IAuthInfoHandler.getInstance(config.authInfoHandlerClass)
            ?: return show(bean, appInfo, custom, null, answer)
        // The dialog waits for the handler's callback, so it appears only when that callback runs.
        authInfoHandler.customizeAuthInfo(context, appId, appInfo, object : IAuthInfoHandler.IAuthInfoCallback {
            override fun authInfoCallback(authInfo: IAuthInfoHandler.AuthInfo) = show(bean, appInfo, custom, authInfo, answer)
        })
    }

    private fun show(bean: AppletScopeBean, appInfo: FinAppInfo, custom: ScopeDialogCustomHandler?, authInfo: IAuthInfoHandler.AuthInfo?, answer: (Boolean) -> Unit) {
        // The dialog cannot be cancelled, so it closes only through a button or the custom
        // handler's invokers.
        val builder = AlertDialog.Builder(context).setCancelable(false)
        if (custom?.isHideTitleAndDescription(context, appInfo, bean) != true) {
            builder.setTitle(authInfo?.title)
                .setMessage(authInfo?.copyWriting ?: context.getString(R.string.fin_applet_scope_request, bean.scope))
        }
        custom?.onCustomView(context, appInfo, bean)?.let { builder.setView(it) }
        if (custom?.isHideButton(context, appInfo, bean) != true) {
            builder.setPositiveButton(R.string.fin_applet_scope_allow) { _, _ -> answer(true) }
                .setNegativeButton(R.string.fin_applet_scope_deny) { _, _ -> answer(false) }
        }
        // The invokers are set after the dialog is shown, so allow() and deny() on the custom
        // handler have a dialog to dismiss.
        val dialog = builder.show()
        custom?.allowInvoker = { _ ->
            dialog.dismiss()
            answer(true)
        }
        custom?.denyInvoker = {
            dialog.dismiss()
            answer(false)
        }
    }

    /** Keeps the user's answer for [scope]. */
    fun authResultCallback(scope: String, granted: Boolean) {
        // Maps the answer to ALLOW or DISALLOW, which requestScope then reads without asking again
        // unless the request is always.
        updateAppletScope(AppletScopeBean(scope, if (granted) AppletScopeBean.Status.ALLOW else AppletScopeBean.Status.DISALLOW))
    }

    fun updateAppletScope(bean: AppletScopeBean) {
        // A bean without a status is neither stored nor reported.
        val status = bean.status ?: return
        prefs.edit().putString("$appId/${bean.scope}", status.name).apply()
        // The host handler, when one is registered, hears each change after it is written to the
        // preferences.
        IScopeStatusChangeHandler.getInstance(context)?.onScopeStatusChange(context, appId, bean.scope, status)
    }
}
