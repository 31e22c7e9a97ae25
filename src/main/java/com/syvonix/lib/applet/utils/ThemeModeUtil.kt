/*
 * Sets day or night mode on activities and tracks system theme changes for applets.
 * configActivityDarkMode gives each activity a local night mode. A FinAppHomeActivity reads the
 * host's mode from its intent and records it by app id in hostNightModeMap. Other activities look
 * up that entry by their "fin_app_id" extra, so they pick it up only after a home activity for
 * that id ran in this process. checkSystemThemeModeChange compares the uiMode-derived "light" or
 * "dark" with the value stored in SharedPreferences, sends "onThemeUpdate" to the AppService on a
 * change, then stores the new value. getThemeModeConfig picks the matching branch of a "__theme__"
 * JSON block.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.service.AppService

import org.json.JSONObject

/**
 * 通过主机app配置AppCompatDelegate实现日间夜间模式
 */

object ThemeModeUtil {

    /**
     * Written only on the FinAppHomeActivity path and never cleared here, so an entry lasts as
     * long as this object.
     */
    private val hostNightModeMap = HashMap<String, Int>() //<appId, hostNightMode>

    const val LIGHT = "light"
    const val DARK = "dark"

    private const val EVENT_NOTIFY_THEME_CHANGE = "onThemeUpdate"
    private const val KEY_THEME_MODE = "theme_mode"
    private const val KEY_JSON_THEME = "__theme__"


    private const val TAG = "ThemeModeUtil"


    /**
     * 激活日夜间模式
     * AppCompatDelegate.MODE_NIGHT_YES        夜间模式
     * AppCompatDelegate.MODE_NIGHT_NO         日间模式
     * AppCompatDelegate.MODE_NIGHT_AUTO       自动适应模式
     * AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM  跟随系统
     */
    @JvmStatic
    fun configActivityDarkMode(activity: AppCompatActivity, config: FinAppConfig.UIConfig?, appId: String? = null) {
        if (isAutoAdapterDarkMode(config)) {
            val hostAppNightMode = if (activity is FinAppHomeActivity) {
                val parentNightMode = activity.intent.getIntExtra(
                    "hostAppNightMode",
                    AppCompatDelegate.getDefaultNightMode()
                )

                // An explicit appId takes precedence over the activity's own, so callers can file
                // the mode under a different key.
                val hostAppId = appId ?: activity.appId
                hostNightModeMap[hostAppId] = parentNightMode
                parentNightMode
            } else {
                val parentAppId: String? = activity.intent.getStringExtra(
                    "fin_app_id"
                )
                // No entry for the id, or a missing extra, falls back to the process-wide default
                // night mode.
                hostNightModeMap[parentAppId] ?: AppCompatDelegate.getDefaultNightMode()
            }

            when (hostAppNightMode) {
                AppCompatDelegate.MODE_NIGHT_YES -> {
                    activity.delegate.localNightMode = hostAppNightMode
                }
                AppCompatDelegate.MODE_NIGHT_NO -> {
                    activity.delegate.localNightMode = hostAppNightMode

                }
                else -> {
                    activity.delegate.localNightMode = hostAppNightMode

                }
            }

        } else {
            // Null config or auto-adapt turned off forces day mode whatever the host uses.
            activity.delegate.localNightMode = AppCompatDelegate.MODE_NIGHT_NO

        }
    }

    @JvmStatic
    fun checkSystemThemeModeChange(context: Context, appService: AppService, appConfig: AppConfig) {
        // Returns without storing, so the stored mode can be stale once dark mode is turned on
        // again.
        if (!appConfig.getDarkMode()) {
            return
        }
        val newThemeMode = getCurrentThemeMode(context)
        val oldThemeMode = getStoredThemeMode(context)
        // An empty stored value (first run) only seeds storage. For example, stored "light" and
        // current "dark" send {"theme":"dark"}, then store "dark".
        if (oldThemeMode.isNotEmpty()) {
            if (newThemeMode != oldThemeMode) {
                val data = JSONObject().apply {
                    put("theme", newThemeMode)
                }
                appService.subscribeHandler(EVENT_NOTIFY_THEME_CHANGE, data.toString())
            }
        }
        storeThemeMode(context, newThemeMode)
    }

    @JvmStatic
    fun storeThemeMode(context: Context, themeMode: String) {
        // The preferences file is named after the package, so the key shares that file with any
        // other code using it.
        val sp =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(KEY_THEME_MODE, themeMode)
        editor.apply()
    }

    @JvmStatic
    fun getStoredThemeMode(context: Context): String {
        val sp =
            context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        // A missing key reads as "", which checkSystemThemeModeChange treats as "nothing stored
        // yet".
        return sp.getString(KEY_THEME_MODE, null) ?: ""
    }

    @JvmStatic
    fun getCurrentThemeMode(context: Context): String {
        // Only the night bits of uiMode count. UNDEFINED and NO both give LIGHT.
        if ((context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
            return DARK
        }
        return LIGHT
    }

    @JvmStatic
    fun getThemeModeConfig(context: Context, config: JSONObject): JSONObject? {
        val uiConfig = FinAppEnv.finAppConfig.uiConfig
        uiConfig?.let {
            if (!it.isAutoAdaptDarkMode) {
                return null
            }
            config.optJSONObject(KEY_JSON_THEME)?.let {
                when (getCurrentThemeMode(context)) {
                    LIGHT -> return it.optJSONObject(LIGHT)
                    DARK -> return it.optJSONObject(DARK)
                }
            }
            return null
        }
        return null
    }


    /**
     * 当前微应用uiConfig是否配置了日间夜间模式
     */
    @JvmStatic
    fun isAutoAdapterDarkMode(config: FinAppConfig.UIConfig?): Boolean {
        config?.let {
            return it.isAutoAdaptDarkMode

        }
        return false
    }


    @JvmStatic
    fun getNightModeString(mode: Int): String {
        when (mode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                return "UNDEFINED"
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                return "NO"
            }
            Configuration.UI_MODE_NIGHT_YES -> {
                return "YES"
            }
        }
        return "Unknown"
    }
}
