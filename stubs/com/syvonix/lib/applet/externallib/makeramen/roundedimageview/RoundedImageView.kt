// Stand-in for the repackaged rounded-image-view library, which no registry serves under this
// package: a plain ImageView, its corners left square.
package com.syvonix.lib.applet.externallib.makeramen.roundedimageview

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * makeramen's view reads its riv_ attributes (corner radius, border width and colour, oval) from
 * attrs, but here attrs are only passed to ImageView, which does not read them, so those
 * attributes have no effect.
 */
open class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
