/*
 * Its appId may be null, while pageKey is declared non-null.
 */
package com.syvonix.lib.applet.main

/** Told when an applet has loaded, with the key and id of the page it shows. */
interface AppletLoadHandler {
    fun onAppletLoaded(appId: String?, pageKey: String, pageId: Int)
}
