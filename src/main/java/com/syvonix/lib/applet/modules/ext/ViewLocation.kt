/*
 * Adds up a view's offsets along its parent chain to find where it sits inside a chosen ancestor.
 */
package com.syvonix.lib.applet.modules.ext

import android.graphics.Point
import android.view.View

/**
 * Where this view's top left is inside its ancestor with [ancestorId], or inside its root when no
 * ancestor has that id.
 */
fun View.getRelativeLocation(ancestorId: Int): Point {
    val point = Point(left, top)
    var parent = parent as? View
    while (parent != null && parent.id != ancestorId) {
        // Each ancestor's scroll shifts its children, so it is subtracted: a view at left 10,
        // inside a parent at left 5 scrolled by 3, ends up at 12.
        point.offset(parent.left - parent.scrollX, parent.top - parent.scrollY)
        parent = parent.parent as? View
    }
    return point
}
