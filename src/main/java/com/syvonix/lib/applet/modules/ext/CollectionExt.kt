/*
 * Iterates a snapshot, so the collection may change during the loop.
 */
package com.syvonix.lib.applet.modules.ext

/**
 * Tells each observer, on a copy of the list, so an observer may remove itself while told.
 */
fun <T> Collection<T>.notify(action: (T) -> Unit) {
    toList().forEach(action)
}
