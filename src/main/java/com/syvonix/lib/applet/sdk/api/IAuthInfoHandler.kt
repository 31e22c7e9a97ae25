package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 授权页自定义信息
 */
interface IAuthInfoHandler {

    /**
     * 自定义显示页面信息
     * @param context 上下文
     * @param appId 当前小程序appId
     * @param appInfo 小程序信息
     * @param callback 回调
     */
    fun customizeAuthInfo(
        context: Context,
        appId: String,
        appInfo: FinAppInfo,
        callback: IAuthInfoCallback
    )

    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo)
    }

    /**
     * Both fields may be null.
     */
    class AuthInfo(val title: String?,
                   val copyWriting: String?)

    companion object {
        fun getInstance(className: String?): IAuthInfoHandler? {
            return try {
                // A null className, or any failure to load, instantiate or cast the class, returns
                // null without logging.
                Class.forName(className ?: "").newInstance() as IAuthInfoHandler
            } catch (e: Exception) {
                null
            }
        }
    }
}
