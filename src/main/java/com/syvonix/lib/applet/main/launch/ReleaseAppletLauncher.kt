/*
 * Builds a launcher on the host activity and runs the inherited onCreate as soon as it is
 * constructed.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class ReleaseAppletLauncher(activity: FinAppHomeActivity) : AppletLauncher(activity) {

    init {
        onCreate()
    }
}
