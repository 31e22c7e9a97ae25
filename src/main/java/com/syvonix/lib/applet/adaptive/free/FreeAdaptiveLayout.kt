/*
 * Adaptive layout that uses the base behaviour unchanged and makes no orientation request.
 */
package com.syvonix.lib.applet.adaptive.free

import com.syvonix.lib.applet.adaptive.AdaptiveLayout
import com.syvonix.lib.applet.main.FinAppHomeActivity

class FreeAdaptiveLayout(activity: FinAppHomeActivity): AdaptiveLayout(activity) {
}
