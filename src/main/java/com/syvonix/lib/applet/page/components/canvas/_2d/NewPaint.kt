/*
 * A no-argument factory that returns a new MyPaint on every call.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

internal object NewPaint : () -> MyPaint {

    override fun invoke(): MyPaint {
        return MyPaint()
    }

}
