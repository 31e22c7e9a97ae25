/*
 * Gives each listener its own Binder, so a callback list keyed by binder treats every instance as
 * distinct, even if the instances are otherwise equal.
 */
package com.syvonix.lib.applet.media.video

import android.os.Binder
import android.os.IBinder
import android.os.IInterface

/**
 * A listener a player's callback list holds; each instance has a binder of its own, which the
 * list keys it by.
 */
abstract class PlayerListener : IInterface {
    private val binder = Binder()

    override fun asBinder(): IBinder = binder
}
