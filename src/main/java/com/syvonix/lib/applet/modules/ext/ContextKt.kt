/*
 * Extension helpers that read device, screen and theme facts from a Context and wrap a few
 * platform calls. The device type is read from UiModeManager once and cached in a file-level
 * variable. The isPhone, isTablet, isCar and isTelevision checks all build on that cached value.
 * System bar sizes are looked up by framework resource name and fall back to 0 when the name is
 * absent. currentAppId and screenOrientation treat FinAppHomeActivity specially.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import android.app.Activity
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AppContextProvider
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * Holds the mode type from the first context passed to getDeviceType; later calls reuse it and
 * ignore their own context.
 */
private var deviceTypeInternal: Int? = null

/**
 * Copies the configuration before creator runs and writes the copy back afterwards, so any change
 * creator makes to this context's resource configuration is reverted; the created value is still
 * returned.
 */
fun <T> Context.createWithConfigurationRestore(creator: (Context) -> T): T {
    val config = Configuration(resources.configuration)
    return creator(this).also {
        resources.updateConfiguration(config, null)
    }
}

val Context.configNightModeName: String
    get() = "ctx(${hashCode()})-${resources.configuration.configNightModeName}"

val Context.currentAppId: String
    get() {
        // Only FinAppHomeActivity carries an app context, so any other context throws here, and a
        // null appId fails at the !! below.
        if (this !is FinAppHomeActivity) {
            throw IllegalArgumentException("")
        }
        return this.appContext.appId!!
    }

@JvmName("currentAppIdOf")
fun Context.getCurrentAppId(): String = currentAppId

fun getDeviceType(context: Context): Int {
    if (deviceTypeInternal == null) {
        context.getSystemService(Context.UI_MODE_SERVICE).cast<UiModeManager>().currentModeType
            .also { deviceTypeInternal = it }
    }
    return deviceTypeInternal!!
}

fun Context.getLocalResString(resId: Int): String {
    // Prefers an Activity, then the global app context, then this context; any exception is logged
    // and an empty result is returned instead.
    return try {
        (this as? Activity ?: AppContextProvider.getGlobalAppContext() ?: this).getString(resId)
    } catch (e: Exception) {
        FLog.d("getLocalResString", "getLocalResString exception, ${e.message}")
        ""
    }
}

val Context.navBarInteractionMode: Int
    get() {
        // A missing resource name yields id 0, and the property then returns 0.
        val navBarIntModeId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android")
        return if (navBarIntModeId > 0) resources.getInteger(navBarIntModeId) else 0
    }

fun Context.getNavigationBarHeightInPixel(): Int {
    val navHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
    return if (navHeightId > 0) {
        resources.getDimensionPixelSize(navHeightId)
    } else {
        0
    }
}

/**
 * Reads the framework status bar dimen, rescales it when this context's density differs from the
 * system density, and keeps it only if it is at least 20 dp; a missing resource name yields 0.
 */
fun Context.getStatusBarHeightInPixel(): Int {
    val statusHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
    var statusBarHeight = 0
    if (statusHeightId > 0) {
        statusBarHeight = resources.getDimensionPixelSize(statusHeightId)
        val systemStatusBarHeight = Resources.getSystem().getDimensionPixelSize(statusHeightId)
        val density = resources.displayMetrics.density
        val systemDensity = Resources.getSystem().displayMetrics.density
        if (density != systemDensity) {
            // rescale to the system density, rounding half away from zero
            val scaledHeight = statusBarHeight * systemDensity / density
            statusBarHeight = (if (scaledHeight >= 0) scaledHeight + 0.5f else scaledHeight - 0.5f).toInt()
        }
        // For example, 72 px at density 3 with system density 2.75 rescales to 66, which is at
        // least 55 (20 dp), so it stands; below 55 the system value is tried, then the 25 dp
        // default of 69 px.
        val twentyDp = 20 * systemDensity
        val twentyFiveDp = (25 * systemDensity + 0.5f).toInt()
        if (statusBarHeight < twentyDp) {
            statusBarHeight = systemStatusBarHeight
            if (statusBarHeight < twentyDp) {
                statusBarHeight = twentyFiveDp
            }
        }
    }

    return statusBarHeight
}

fun Context.isPermissionDeclared(permission: String): Boolean {
    // requestedPermissions is null when no permissions are requested, and that case returns false.
    packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions?.let {
        return it.contains(permission)
    }
    return false
}

fun Context.isPhone(): Boolean {
    // Anything that is not a car, a television or a tablet counts as a phone, so other mode types
    // such as desk or watch do too.
    getDeviceType(this).also { deviceType ->
        return !deviceType.isCar && !deviceType.isTelevision && !isTablet(this, deviceType)
    }
}

@SuppressLint("UnspecifiedRegisterReceiverFlag")
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?
): Intent? {
    // From Android 13 the flag overload is used with RECEIVER_EXPORTED. The return value is the
    // first matching sticky broadcast, or null.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(
            receiver,
            filter,
            broadcastPermission,
            scheduler,
            Context.RECEIVER_EXPORTED,
        )
    } else {
        registerReceiver(
            receiver,
            filter,
            broadcastPermission,
            scheduler
        )
    }
}

fun Context.screenOrientation(): Int {
    return if (this is FinAppHomeActivity) {
        finAppletContainer.screenOrientation
    } else {
        resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }
}

fun Context.windowHeight(): Int {
    val dm = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @Suppress("DEPRECATION")
    windowManager.defaultDisplay.getRealMetrics(dm)
    return dm.heightPixels
}

fun Context.windowWidth(): Int {
    val dm = DisplayMetrics()
    val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    @Suppress("DEPRECATION")
    windowManager.defaultDisplay.getRealMetrics(dm)
    return dm.widthPixels
}

fun Context.longToastOnUiThread(message: CharSequence) {
    runOnUiThread { longToast(message) }
}

fun Context.longToastOnUiThread(resId: Int) {
    runOnUiThread { longToast(resId) }
}

fun Context.toastOnUiThread(message: CharSequence) {
    runOnUiThread { shortToast(message) }
}

fun Context.toastOnUiThread(resId: Int) {
    runOnUiThread { shortToast(resId) }
}

fun Context.createWebViewCompat() =
    createWithConfigurationRestore { WebView(it) }

/**
 * Truncates toward zero: 1.5 dp at density 2.625 is 3.9375 and becomes 3.
 */
fun Context.dp2pixels(dp: Number) = dp2pixelsF(dp).toInt()

fun Context.dp2pixelsF(dp: Number): Float {
    return dp.toFloat() * resources.displayMetrics.density
}

val Context.density: Float
    get() = resources.displayMetrics.density

val Configuration.configNightModeName: String
    get() = ThemeModeUtil.getNightModeString(this.uiMode)

val Context.isCar: Boolean
    get() = getDeviceType(this).isCar

val Context.isDayMode: Boolean
    get() = !isNightMode

/**
 * Only the night bits of uiMode are compared, so an undefined night mode counts as day mode.
 */
val Context.isNightMode: Boolean
    get() = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

val Context.isRtlMode: Boolean
    get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

val Context.isTablet: Boolean
    get() = isTablet(this, getDeviceType(this))

val Context.isTelevision: Boolean
    get() = getDeviceType(this).isTelevision

fun Context.overridePendingTransition(enterAnim: Int, exitAnim: Int) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

private val Int.isCar: Boolean
    get() = this == Configuration.UI_MODE_TYPE_CAR

private fun isTablet(context: Context, deviceType: Int): Boolean {
    // Only the normal mode type can be a tablet, and its screen size bucket must be large or
    // bigger.
    return if (deviceType == Configuration.UI_MODE_TYPE_NORMAL) {
        (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    } else {
        false
    }
}

private val Int.isTelevision: Boolean
    get() = this == Configuration.UI_MODE_TYPE_TELEVISION

/**
 * The activity this context is or wraps, as [T].
 */
@Suppress("UNCHECKED_CAST")
fun <T : android.app.Activity> Context.toActivity(): T {
    var context: Context = this
    // Walks down the ContextWrapper chain, stopping at the first Activity or at a context that is
    // not a wrapper.
    while (context !is android.app.Activity && context is android.content.ContextWrapper) {
        context = context.baseContext
    }
    return context as T
}
