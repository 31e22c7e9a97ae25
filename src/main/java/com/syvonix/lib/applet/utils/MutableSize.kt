/*
 * Reuses one Size object by setting both dimensions in place through set.
 */
package com.syvonix.lib.applet.utils

/**
 * A [Size] that can be changed in place.
 */
class MutableSize(width: Int, height: Int) : Size(width, height) {

    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}
