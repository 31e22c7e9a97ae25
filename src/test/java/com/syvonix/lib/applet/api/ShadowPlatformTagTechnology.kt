/*
 * Robolectric shadows that send BasicTagTechnology's connect, close and isConnected back into the
 * platform's own code through a reflector. As a result, these calls reach the tag service of the
 * Tag under test. PlatformIsoDep applies the same shadow to IsoDep.
 */
package com.syvonix.lib.applet.api

import android.nfc.tech.IsoDep
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * Lets the platform's tag techs connect through the tag's service, as on a device; Robolectric's
 * own shadows only flip a flag (and answer for IsoDep themselves), so a stand-in card would never
 * be reached.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
open class ShadowPlatformTagTechnology {

    /**
     * The shadowed tech instance, injected by Robolectric; each call builds a reflector on it.
     */
    @RealObject
    lateinit var real: Any

    @Implementation
    fun connect() = reflector(Platform::class.java, real).connect()

    @Implementation
    fun close() = reflector(Platform::class.java, real).close()

    @Implementation
    fun isConnected() = reflector(Platform::class.java, real).isConnected()

    @ForType(className = "android.nfc.tech.BasicTagTechnology")
    interface Platform {
        @Direct
        fun connect()

        @Direct
        fun close()

        @Direct
        fun isConnected(): Boolean
    }

    /** IsoDep as the platform runs it. */
    @Implements(IsoDep::class)
    class PlatformIsoDep : ShadowPlatformTagTechnology()
}
