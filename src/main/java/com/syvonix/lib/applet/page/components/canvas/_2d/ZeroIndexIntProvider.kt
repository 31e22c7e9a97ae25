/*
 * Supplies, on each call, the first element of the held JSON array as converted by argToInt.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.argToInt
import org.json.JSONArray

internal class ZeroIndexIntProvider(
    private val data: JSONArray
) : Function0<Int> {
    override fun invoke(): Int {
        return data.argToInt(0)
    }
}
