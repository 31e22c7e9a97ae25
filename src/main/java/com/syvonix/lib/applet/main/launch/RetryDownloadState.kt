/*
 * Starts the inherited AppletLauncher flow immediately when constructed.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

class RetryDownloadState(activity: FinAppHomeActivity)
    : AppletLauncher(activity) {

    init {
        onStart()
    }
}
