/*
 * Keeps per-activity values in a private map keyed by the activity itself. It stores each created
 * value and registers an observer whose onDestroy removes the entry.
 */
package com.syvonix.lib.applet.utils

import android.os.Bundle
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * One value per applet activity, made on the first request and dropped when the activity is
 * destroyed.
 */
class FinAppHomeActivityScope<T> {

    private val values = HashMap<FinAppHomeActivity, T>()

    fun getOrCreate(activity: FinAppHomeActivity, create: (FinAppHomeActivity) -> T): T =
        values[activity] ?: create(activity).also {
            values[activity] = it
            // The observer's other callbacks do nothing; one observer is added for each stored
            // value.
            activity.lifecycleRegistry.addObserver(object : LifecycleObserver {
                override fun onCreate(savedInstanceState: Bundle?) = Unit

                override fun onResume() = Unit

                override fun onPause() = Unit

                override fun onDestroy() {
                    values.remove(activity)
                }
            })
        }

    fun get(activity: FinAppHomeActivity, create: (FinAppHomeActivity) -> T): T = getOrCreate(activity, create)
}
