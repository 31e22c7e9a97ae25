/*
 * Records the cold_start_done event through the container's loader when execute runs; instances
 * come only from from().
 */
package com.syvonix.lib.applet.main

/**
 * The work of a cold start once the first page shows: the launch's done event.
 */
class ColdStartTask private constructor(private val activity: FinAppHomeActivity) {

    fun execute() {
        activity.finAppletContainer.getLoader().recordEvent("cold_start_done", true)
    }

    companion object {
        fun from(activity: FinAppHomeActivity) = ColdStartTask(activity)
    }
}
