// Stand-in for the repackaged subsampling-scale-image-view's ImageSource: here only an image held
// as a bitmap.
package com.syvonix.lib.applet.externallib.subscaleview

import android.graphics.Bitmap

class ImageSource private constructor(val bitmap: Bitmap) {

    companion object {
        @JvmStatic
        fun bitmap(bitmap: Bitmap): ImageSource = ImageSource(bitmap)
    }
}
