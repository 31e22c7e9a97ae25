/*
 * Robolectric shadow for SurfaceView that swaps in a holder whose surface always reports valid and
 * whose lockCanvas calls each return a new Canvas over one shared 40x30 bitmap. Code that locks,
 * draws and posts can then have its output read back from the bitmap.
 */
package com.syvonix.lib.applet.page.canvas

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

/**
 * A SurfaceView whose surface is valid and whose canvas draws into [bitmap], so what is posted
 * to the surface can be read back; as on a device, a layer still open when posting is not in it.
 */
@Implements(SurfaceView::class)
class ShadowBitmapSurfaceView : ShadowSurfaceView() {

    val bitmap: Bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)

    val surfaceHolder = object : FakeSurfaceHolder() {
        private val surface = object : Surface(SurfaceTexture(0)) {
            override fun isValid() = true
        }

        override fun getSurface(): Surface = surface

        override fun lockCanvas(): Canvas = Canvas(bitmap)

        // The dirty rect is ignored, so every lock covers the whole bitmap.
        override fun lockCanvas(dirty: Rect?): Canvas = Canvas(bitmap)
    }

    @Implementation
    public override fun getHolder(): SurfaceHolder = surfaceHolder
}
