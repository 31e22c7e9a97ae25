package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

/**
 * 小程序设置页面接口
 */
interface IScopeSettingHandler {

    /**
     * 小程序设置页是否打开自定义界面
     * @param applet 小程序信息
     * @return true打开自定义页面 false打开sdk默认界面
     */
    fun customizeSettingPageOnAppletInfo(applet: FinApplet): Boolean

    /**
     * 打开自定义小程序设置的界面
     * @param context 上下文
     * @param applet 小程序信息
     */
    fun openCustomizeSettingPage(context: Context, applet: FinApplet)

    companion object {
        fun getInstance(className: String?): IScopeSettingHandler? {
            return try {
                // Null or unloadable class names, missing no-arg constructors and wrong types all
                // return null without logging.
                Class.forName(className ?: "").newInstance() as IScopeSettingHandler
            } catch (e: Exception) {
                null
            }
        }
    }
}
