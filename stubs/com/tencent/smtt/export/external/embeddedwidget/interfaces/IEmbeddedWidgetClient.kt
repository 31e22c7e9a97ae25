// Stand-in for the X5 web engine's IEmbeddedWidgetClient: the callbacks the engine makes on a
// same-layer widget client (lifecycle, surface, geometry, touch, visibility).
package com.tencent.smtt.export.external.embeddedwidget.interfaces

import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface

interface IEmbeddedWidgetClient {

    fun onRequestRedraw()

    fun onRectChanged(rect: Rect?)

    fun onTouchEvent(event: MotionEvent?): Boolean

    fun onVisibilityChanged(isVisible: Boolean)

    fun onSurfaceCreated(surface: Surface?)

    fun onSurfaceDestroyed(surface: Surface?)

    fun onDestroy()

    fun onActive()

    fun onDeactive()
}
