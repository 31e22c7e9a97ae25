/*
 * Measures the capsule's button container and reports its bounds in dp for both orientations at
 * once, so the caller gets a "horizontal" and a "vertical" rectangle whichever way the screen is
 * turned. Both rectangle builders read the same size, the absolute x from getLocationOnScreen and
 * the enclosing CapsuleView's top. Each then mirrors x across the width difference when the
 * current orientation is not the one it describes.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import com.syvonix.lib.applet.modules.ext.getDisplayWidth
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.windowWidth
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import org.json.JSONObject

internal class MenuHandler(private val activity: Activity) {

    private val resources by lazy { activity.resources }

    // Walks up the view hierarchy until the enclosing CapsuleView is found.
    private fun getContainer(v: View): View {
        val parent = v.parent
        if (parent is CapsuleView) {
            return parent
        }
        // A CapsuleView must sit somewhere above the view; otherwise the walk reaches a null or
        // non-View parent and the cast throws, which the try in getMenuButtonBoundingClientRect
        // catches.
        return getContainer(parent as View)
    }

    fun getMenuButtonBoundingClientRect(buttonContainer: View): JSONObject {
        val orientation = activity.screenOrientation()
        val metrics = resources.displayMetrics
        val result = JSONObject()
        try {
            // If either builder throws, the partly filled result is returned, for example with
            // only "horizontal" or with nothing at all.
            return result
                .put("horizontal", getLandscapeRect(buttonContainer, orientation, metrics))
                .put("vertical", getPortraitRect(buttonContainer, orientation, metrics))
                .also {
                    FLog.d("MenuHandler", "getMenuButtonBoundingClientRect : $it")
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return result
        }
    }

    private fun getPortraitRect(buttonContainer: View, orientation: Int, metrics: DisplayMetrics): JSONObject {
        val density = metrics.density
        val w = buttonContainer.width
        val h = buttonContainer.height
        // Pixels to dp, truncated: w = 264 with density 2.75 gives 96.
        val widthDp = (w / density).toInt()
        val heightDp = (h / density).toInt()
        val xy = intArrayOf(0, 0)
        buttonContainer.getLocationOnScreen(xy)
        val x = xy[0]
        // y is the CapsuleView's top within its parent, not a screen coordinate like x.
        val y = getContainer(buttonContainer).getTop()
        val result = JSONObject()
        val statusBarHeight = activity.getStatusBarHeightInPixel()
        // In landscape the x position is mirrored into portrait coordinates.
        val left = ((if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val dispW = activity.getDisplayWidth()
            val screenW = activity.windowWidth()
            // Reduces to x + screenW - dispW, which keeps the button's gap to the right edge:
            // dispW 2340, screenW 1080, x 2000 and w 264 leave a gap of 76 and give 740.
            screenW - (dispW - (x + w)) - w
        } else {
            x
        }) / density).toInt()
        // Only the portrait rectangle adds the status bar height to top.
        val top = ((y + statusBarHeight) / density).toInt()
        try {
            // right and bottom are built from the truncated dp values, so they can differ by one
            // from converting the pixel edges directly.
            return result.put("width", widthDp)
                .put("height", heightDp)
                .put("left", left)
                .put("top", top)
                .put("right", left + widthDp)
                .put("bottom", top + heightDp)
                .also {
                    FLog.d("MenuHandler", "getPortrait : $it")
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return result
        }
    }

    private fun getLandscapeRect(buttonContainer: View, orientation: Int, metrics: DisplayMetrics): JSONObject {
        val density = metrics.density
        val w = buttonContainer.width
        val h = buttonContainer.height
        val widthDp = (w / density).toInt()
        val heightDp = (h / density).toInt()
        val xy = intArrayOf(0, 0)
        buttonContainer.getLocationOnScreen(xy)
        val x = xy[0]
        val y = getContainer(buttonContainer).getTop()
        val result = JSONObject()
        // In portrait the x position is mirrored into landscape coordinates.
        val left = ((if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            x
        } else {
            val dispW = activity.getDisplayWidth()
            val screenW = activity.windowWidth()
            screenW - (dispW - (x + w)) - w
        }) / density).toInt()
        // top here is the CapsuleView's top alone, with no status bar offset.
        val top = (y / density).toInt()
        try {
            return result.put("width", widthDp)
                .put("height", heightDp)
                .put("left", left)
                .put("top", top)
                .put("right", left + widthDp)
                .put("bottom", top + heightDp)
                .also {
                    FLog.d("MenuHandler", "getLandscape : $it")
                }
        } catch (e: Exception) {
            e.printStackTrace()
            return result
        }
    }
}
