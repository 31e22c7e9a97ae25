package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap

/**
 * Gets a loaded image decoded.
 */
interface BitmapCallback : ImageLoadCallback<Bitmap>
