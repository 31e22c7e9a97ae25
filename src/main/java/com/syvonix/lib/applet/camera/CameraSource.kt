package com.syvonix.lib.applet.camera

/**
 * The cameras a scanner can use.
 */
object CameraSource {

    /** The ids of the back ([primary]) and front ([secondary]) cameras. */
    class Ids<ID>(val primary: ID, val secondary: ID)
}
