/*
 * Builds a launcher on the host activity and runs onCreate during construction.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class TrialAppletLauncher(activity: FinAppHomeActivity) : AppletLauncher(activity) {

    init {
        onCreate()
    }
}
