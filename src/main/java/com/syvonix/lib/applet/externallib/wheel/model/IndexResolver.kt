/*
 * One method gives the int position of a value among an adapter's items.
 */
package com.syvonix.lib.applet.externallib.wheel.model

/**
 * Finds the position of a value among an adapter's items.
 */
interface IndexResolver {

    fun indexOf(adapter: WheelAdapter<*>, value: Any?): Int
}
