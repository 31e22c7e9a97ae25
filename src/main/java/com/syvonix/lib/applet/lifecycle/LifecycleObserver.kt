/*
 * Declares the four activity callbacks that LifecycleRegistry relays, in order, to each registered
 * observer.
 */
package com.syvonix.lib.applet.lifecycle

import android.os.Bundle

/**
 * Receives the applet activity's lifecycle from its [LifecycleRegistry].
 */
interface LifecycleObserver {

    fun onCreate(savedInstanceState: Bundle?)

    fun onResume()

    fun onPause()

    fun onDestroy()
}
