/*
 * Wraps a lambda as an OnDrawActionFactory for building draw steps inline.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory
import org.json.JSONArray

class BlockOnDrawActionFactory(
    private val block: (method: String, data: JSONArray) -> DrawStep
) : OnDrawActionFactory {

    override fun create(method: String, data: JSONArray): DrawStep {
        // The method key becomes the step's name, overriding any name the lambda set.
        return this.block(method, data).also { step ->
            step.name = method
        }
    }
}
