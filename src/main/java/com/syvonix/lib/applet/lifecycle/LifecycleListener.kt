/*
 * Gives every LifecycleObserver callback an empty body, so a subclass registered with a
 * LifecycleRegistry overrides only the events it handles.
 */
package com.syvonix.lib.applet.lifecycle

import android.os.Bundle

/**
 * A [LifecycleObserver] whose callbacks do nothing, so that users override only those they need.
 */
abstract class LifecycleListener : LifecycleObserver {

    override fun onCreate(savedInstanceState: Bundle?) {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}
}
