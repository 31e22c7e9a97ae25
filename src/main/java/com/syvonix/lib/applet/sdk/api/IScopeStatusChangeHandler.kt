/*
 * Declares a listener for changes in applet scope status, plus a factory that instantiates the
 * implementation named in the active configuration. Inside the applet process, the factory reads
 * that configuration from the current home activity. Elsewhere it reads the client's global
 * configuration.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 授权状态监听类
 */
interface IScopeStatusChangeHandler {

    /**
     * 监听授权状态
     * @param appId 小程序id
     * @param scope 当前授权项
     * @param status 当前状态
     */
    fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status)

    companion object {
        private const val TAG = "IScopeStatusChangeHandler"

        // 获取对应的服务
        internal fun getInstance(context: Context): IScopeStatusChangeHandler? {
            // The class name is null if the current activity is not a FinAppHomeActivity, or if
            // any link in either chain is null.
            val scopeStatusChangeHandlerClass = if (FinAppClient.isFinAppProcess(context)) {
                (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.appContext?.finAppConfig?.scopeStatusChangeHandlerClass
            } else {
                FinAppClient.finAppConfig?.scopeStatusChangeHandlerClass
            }
            return try {
                // A missing name yields null, as does any failure to load, instantiate or cast the
                // class; the error is logged.
                Class.forName(scopeStatusChangeHandlerClass ?: "").newInstance() as IScopeStatusChangeHandler
            } catch (e: Exception) {
                FLog.e(TAG, null, e)
                null
            }
        }
    }
}
