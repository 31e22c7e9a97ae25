/*
 * Creates, by reflection, the network request handler class named at runtime and caches it in this
 * process-wide object.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

object NetworkRequestHandlerLoader {

    private var networkRequestHandler: IAppletNetWorkRequestHandler? = null

    fun loadNetworkRequestHandler(className: String?): IAppletNetWorkRequestHandler? {
        // Only a successful load is cached; a null or empty name or a failed instantiation returns
        // null, and the load is tried again on the next call.
        if (networkRequestHandler == null) {
            try {
                className?.let {
                    if (it.isNotEmpty()) {
                        networkRequestHandler = Class.forName(it).newInstance() as IAppletNetWorkRequestHandler
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return networkRequestHandler
    }
}
