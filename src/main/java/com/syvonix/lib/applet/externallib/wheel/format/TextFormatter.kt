/*
 * One method turns any item, null included, into display text.
 */
package com.syvonix.lib.applet.externallib.wheel.format

/**
 * Turns a wheel item into the text the wheel shows.
 */
interface TextFormatter {

    fun format(`object`: Any?): String
}
