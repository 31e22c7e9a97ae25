package com.syvonix.lib.applet.lifecycle

import android.os.Bundle

/**
 * The observers of one applet activity; the activity forwards each lifecycle callback to them.
 */
class LifecycleRegistry {

    private val observers = mutableListOf<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun addListener(observer: LifecycleObserver) = addObserver(observer)

    fun a(observer: LifecycleObserver) = addObserver(observer)

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    fun b(observer: LifecycleObserver) = removeObserver(observer)

    fun onCreate(savedInstanceState: Bundle?) = observers.toList().forEach { it.onCreate(savedInstanceState) }

    fun onResume() = observers.toList().forEach { it.onResume() }

    fun onPause() = observers.toList().forEach { it.onPause() }

    fun onDestroy() = observers.toList().forEach { it.onDestroy() }
}
