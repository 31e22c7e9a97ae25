package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/**
 * Base for launchers that only need the host activity.
 */
abstract class AppletLauncher(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
