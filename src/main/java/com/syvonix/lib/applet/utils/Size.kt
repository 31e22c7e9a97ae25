/*
 * Integer dimensions that anyone can read but only subclasses such as MutableSize can change.
 */
package com.syvonix.lib.applet.utils

/**
 * A width and height in whole pixels.
 */
open class Size(width: Int, height: Int) {

    var width: Int = width
        protected set

    var height: Int = height
        protected set

    override fun toString(): String = "Size($width, $height)"
}
