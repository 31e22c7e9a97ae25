/*
 * Gives ComponentCallbacks2 empty configuration and low-memory handlers, so subclasses implement
 * only onTrimMemory.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration

abstract class MemoryComponentCallbacks : ComponentCallbacks2 {

    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
    }

}
