/*
 * A single-method contract that maps a canvas method name and its JSON arguments to a DrawStep.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import org.json.JSONArray

/**
 * Makes the step of one canvas method from its arguments.
 */
interface OnDrawActionFactory {

    fun create(method: String, data: JSONArray): DrawStep
}
