/*
 * Finds the process Application by reflection and caches it in a volatile field. The other
 * functions read the label, package name and version name from whatever context the caller passes.
 */
package com.syvonix.lib.applet.utils

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager

/**
 * The process's Application and facts about the host app.
 */
object AppContextProvider {

    /**
     * Volatile so that a value cached on one thread is seen by others.
     */
    @Volatile
    private var application: Application? = null

    /**
     * The Application the platform created for this process, looked up once it exists; null
     * before that.
     */
    @JvmStatic
    fun getGlobalAppContext(): Context? {
        application?.let { return it }
        // Calls the platform's ActivityThread.currentApplication reflectively; any reflective
        // failure yields null.
        val current = try {
            Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as Application?
        } catch (e: ReflectiveOperationException) {
            null
        }
        // A null result is stored too, which leaves the field null, so a later call tries the
        // lookup again.
        application = current
        return current
    }

    /**
     * The host app's label.
     */
    @JvmStatic
    fun getAppName(context: Context): String? {
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    @JvmStatic
    fun getPackageName(context: Context): String? {
        return context.packageName
    }

    /**
     * Null when the package manager does not know the app.
     */
    @JvmStatic
    fun getVersionName(context: Context): String? {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
