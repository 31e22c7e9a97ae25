/*
 * Float dimensions that anyone can read but only subclasses such as MutableSizeF can change.
 */
package com.syvonix.lib.applet.utils

/**
 * A width and height in logical units.
 */
open class SizeF(width: Float, height: Float) {

    var width: Float = width
        protected set

    var height: Float = height
        protected set

    override fun toString(): String = "SizeF($width, $height)"
}
