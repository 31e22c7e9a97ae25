/*
 * Receives the applet's FinAppInfo together with its app.json as one raw string.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * A host hook, loaded by class name, told the applet's app.json when its service starts.
 */
interface IAppJsonHandler {

    fun onAppJsonInit(appInfo: FinAppInfo, appJson: String)
}
