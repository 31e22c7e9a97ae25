/*
 * Reuses one SizeF object by setting both float dimensions in place through set.
 */
package com.syvonix.lib.applet.utils

/**
 * A [SizeF] that can be changed in place.
 */
class MutableSizeF(width: Float, height: Float) : SizeF(width, height) {

    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}
