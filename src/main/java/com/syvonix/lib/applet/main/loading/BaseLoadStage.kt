/*
 * Common base for the loading stages, adding nothing to AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class BaseLoadStage(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
