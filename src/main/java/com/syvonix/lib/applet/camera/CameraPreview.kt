/*
 * Describes the target a CameraScanner draws its preview on: its surface, its physical size and
 * its view id.
 */
package com.syvonix.lib.applet.camera

import android.view.Surface
import com.syvonix.lib.applet.utils.PhysicalSize

/**
 * Where a camera shows its preview: a surface of a size, for a view id.
 */
interface CameraPreview {
    val viewId: String?

    fun getSize(): PhysicalSize

    fun getSurface(): Surface
}
