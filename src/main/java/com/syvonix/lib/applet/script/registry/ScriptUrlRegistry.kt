/*
 * Stores script URLs by script id, while the scriptIds it exposes is a fixed one-entry list, not
 * taken from that map.
 */
package com.syvonix.lib.applet.script.registry

import com.syvonix.lib.applet.rpc.message.ScriptIdSource
import com.syvonix.lib.applet.service.j2v8.J2V8Engine

class ScriptUrlRegistry(_j2v8Engine: J2V8Engine) : ScriptIdSource {
    private var scriptUrls = HashMap<String, String>()
    override val scriptIds: Collection<String> = listOf("")

    /**
     * A repeated scriptId replaces the earlier URL.
     */
    fun putScriptUrl(scriptId: String, url: String) {
        scriptUrls[scriptId] = url
    }
}
