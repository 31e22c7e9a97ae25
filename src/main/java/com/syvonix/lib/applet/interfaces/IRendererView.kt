/*
 * setSurface gives the view a surface to draw into, and destroySurface takes it away.
 */
package com.syvonix.lib.applet.interfaces

import android.view.Surface

/**
 * A host view that can render into a surface given from outside, as a same-layer live pusher does.
 */
interface IRendererView {
    fun setSurface(surface: Surface)

    fun destroySurface(surface: Surface)
}
