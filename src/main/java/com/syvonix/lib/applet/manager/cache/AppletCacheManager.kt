/*
 * Holds process-wide sets of app ids. Null ids are never stored and always read as neither cached
 * nor local. setFtpkgCached does the same as setCached, and clearFtpkgCache empties the whole
 * cached set.
 */
package com.syvonix.lib.applet.manager.cache

/**
 * Which applets' package files this process has cached, and which applets ship their files in the
 * host's assets.
 */
object AppletCacheManager {

    private val cached = HashSet<String>()
    private val localApplets = HashSet<String>()

    @JvmStatic
    fun isLocalApplet(appId: String?): Boolean = appId != null && appId in localApplets

    @JvmStatic
    fun isCached(appId: String?): Boolean = appId != null && appId in cached

    @JvmStatic
    fun setCached(appId: String?, isCached: Boolean) {
        appId ?: return
        if (isCached) cached.add(appId) else cached.remove(appId)
    }

    @JvmStatic
    fun setFtpkgCached(appId: String?, isCached: Boolean) = setCached(appId, isCached)

    @JvmStatic
    fun clearFtpkgCache() = cached.clear()
}
