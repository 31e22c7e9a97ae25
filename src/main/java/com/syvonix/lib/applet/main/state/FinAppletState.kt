/*
 * A state's default name is its implementing class's simple name, and onStart does nothing by
 * default.
 */
package com.syvonix.lib.applet.main.state

/**
 * One stage of an applet's launch.
 */
interface FinAppletState {

    fun getName(): String = javaClass.simpleName

    fun onStart() {}
}
