/*
 * When an AppletLoader finishes, reports its app id, the container's page key and the captured
 * page id to the AppletLoadHandler.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.main.load.AppletLoader

internal class LoadResultLambda(
        private val handler: AppletLoadHandler,
        private val container: FinAppletContainer,
        private val pageId: Int
) : (AppletLoader) -> Unit {

    override fun invoke(loader: AppletLoader) {
        handler.onAppletLoaded(loader.appId, container.getPageKey(), pageId)
    }
}
