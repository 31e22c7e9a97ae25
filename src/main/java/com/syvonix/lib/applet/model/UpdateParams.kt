/*
 * Base of the update requests; it names the editor by inputId, which is null if omitted.
 */
package com.syvonix.lib.applet.model

/** The editor an update is for (Gson). */
open class UpdateParams {
    var inputId: Long? = null
}
