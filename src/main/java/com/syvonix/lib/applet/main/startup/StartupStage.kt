/*
 * A state that calls its own onCreate from the constructor, so constructing it starts it.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal class StartupStage(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {

    init {
        onCreate()
    }
}
