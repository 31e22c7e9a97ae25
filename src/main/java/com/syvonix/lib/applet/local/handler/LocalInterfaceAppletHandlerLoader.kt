/*
 * Builds the host's LocalInterfaceAppletHandler by reflection from a class name and caches that
 * one instance; asking for another class replaces the cache, while the same name gets the cached
 * object back.
 */
package com.syvonix.lib.applet.local.handler

import com.syvonix.lib.applet.modules.log.FLog

object LocalInterfaceAppletHandlerLoader {

    private var handler: LocalInterfaceAppletHandler? = null

    /**
     * Creates the handler of className through its no-arg constructor and keeps it while the same
     * class is asked for. Returns null for a null or empty name, or when the class cannot be
     * loaded, created or cast.
     */
    @Synchronized
    fun getHandler(className: String?): LocalInterfaceAppletHandler? {
        if (className.isNullOrEmpty()) {
            return null
        }
        handler?.let {
            if (it.javaClass.name == className) {
                return it
            }
        }
        // A failed creation leaves the cached handler as it was, so the previously built class is
        // still returned on its next request.
        return try {
            (Class.forName(className).newInstance() as LocalInterfaceAppletHandler).also { handler = it }
        } catch (e: Exception) {
            FLog.e("LocalInterfaceAppletHandlerLoader", "getHandler $className", e)
            null
        }
    }
}
