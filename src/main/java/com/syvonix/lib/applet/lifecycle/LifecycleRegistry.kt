package com.syvonix.lib.applet.lifecycle

import android.os.Bundle
import com.syvonix.lib.applet.h.a_2.c_2

/**
 * The observers of one applet activity; the activity forwards each lifecycle callback to them.
 */
class LifecycleRegistry {

    private val observers = mutableListOf<LifecycleObserver>()

    private var state = c_2.INITIALIZED

    /** The activity's current state. */
    fun a(): c_2 = state

    fun addObserver(observer: LifecycleObserver) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    private fun moveTo(next: c_2): List<LifecycleObserver> {
        state = next
        return observers.toList()
    }

    fun onCreate(savedInstanceState: Bundle?) = moveTo(c_2.CREATED).forEach { it.onCreate(savedInstanceState) }

    fun onResume() = moveTo(c_2.RESUMED).forEach { it.onResume() }

    fun onPause() = moveTo(c_2.STARTED).forEach { it.onPause() }

    fun onDestroy() = moveTo(c_2.DESTROYED).forEach { it.onDestroy() }
}
