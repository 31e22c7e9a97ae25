/*
 * Empties a step list and recycles every step that was removed.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

internal object StepRecycler : (MutableList<DrawStep>) -> Unit {
    override fun invoke(steps: MutableList<DrawStep>) {
        // Copies the list first, so the list is already empty while onRecycle runs.
        steps.toMutableList().apply {
            steps.clear()
            forEach {
                it.onRecycle()
            }
        }
    }
}
