/*
 * Declares the operations a home screen exposes to the applet service: screenshots, loading a
 * JavaScript file, tab bar control, event publishing and access to the root view.
 */
package com.syvonix.lib.applet.main.game

import android.graphics.Bitmap
import android.view.ViewGroup
import com.syvonix.lib.applet.service.IAppService
import java.io.File

interface HomeView : IAppService {

    /**
     * The result comes back through done, and the Bitmap type allows null.
     */
    fun captureScreenshot(normallyCutOff: Boolean, done: (Bitmap?) -> Unit)

    fun loadJsFile(jsFile: File)

    fun setTabItem(index: Int, text: String, color: Int, selectedColor: Int, backgroundColor: Int)

    fun refresh()

    fun publishEvent(event: String, params: String)

    fun isTabBarVisible(): Boolean

    /**
     * Unlike setTabItem, which takes Int colors, the background color here is a String.
     */
    fun setTabBadge(index: Int, text: String, backgroundColor: String)

    fun getRootView(): ViewGroup

    fun onGameServiceReady()

}
