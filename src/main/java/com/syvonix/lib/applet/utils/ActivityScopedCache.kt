/*
 * Stores a created value in the caller's map under the activity's toString key, and registers a
 * lifecycle listener that removes that key on destroy.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * One value per applet activity in a cache the caller keeps, keyed by the activity; the value is
 * dropped when the activity is destroyed.
 */
object ActivityScopedCache {

    fun <T> getOrCreate(activity: FinAppHomeActivity, cache: HashMap<String, T>, create: (FinAppHomeActivity) -> T): T {
        val key = activity.toString()
        return cache[key] ?: create(activity).also {
            cache[key] = it
            // The listener is added only when a value is created, so each key gets one listener.
            activity.lifecycleRegistry.addObserver(object : LifecycleListener() {
                override fun onDestroy() {
                    cache.remove(key)
                }
            })
        }
    }
}
