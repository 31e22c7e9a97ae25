package com.syvonix.lib.applet.lifecycle

import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * The observers of one applet activity; the activity forwards each lifecycle callback to them.
 */
class LifecycleRegistry {

    private val observers = mutableListOf<LifecycleObserver>()

    private var state = Lifecycle.State.INITIALIZED

    /** The activity's current state. */
    fun a(): Lifecycle.State = state

    fun addObserver(observer: LifecycleObserver) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun addListener(observer: LifecycleObserver) = addObserver(observer)

    fun a(observer: LifecycleObserver) = addObserver(observer)

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun b(observer: LifecycleObserver) = removeObserver(observer)

    private fun moveTo(next: Lifecycle.State): List<LifecycleObserver> {
        state = next
        return observers.toList()
    }

    fun onCreate(savedInstanceState: Bundle?) = moveTo(Lifecycle.State.CREATED).forEach { it.onCreate(savedInstanceState) }

    fun onResume() = moveTo(Lifecycle.State.RESUMED).forEach { it.onResume() }

    fun onPause() = moveTo(Lifecycle.State.STARTED).forEach { it.onPause() }

    fun onDestroy() = moveTo(Lifecycle.State.DESTROYED).forEach { it.onDestroy() }
}
