/*
 * Measures keyboard height with two invisible, 1-pixel-wide, full-height popups anchored at the
 * decor view's bottom-start. keyboardPopWin resizes for the input method and rulerPopWin does not.
 * show() displays the keyboard popup and listens to its layout. Each layout re-shows the ruler,
 * measures when the ruler lays out, and passes the difference in bottoms to dispatchState.
 * dismissPopups() undoes show().
 */
package com.syvonix.lib.applet.utils.keyboard

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow

import com.syvonix.lib.applet.modules.ext.toActivity

class PopupHeightProvider(activity: Activity) : BaseHeightProvider(activity) {

    private var callback: PopupFactory? = null

    /**
     * The ruler does not need the input method, so it keeps full height while the keyboard
     * covers it. Width 1 and no touch or focus keep it out of the page's way.
     */
    private val rulerPopWin = callback?.createRulerPopWin(activity)
        ?: PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

    /**
     * This popup needs the input method and adjusts by resizing, so its height shrinks when the
     * keyboard opens.
     */
    private val keyboardPopWin = callback?.createKeyboardPopWin(activity)
        ?: PopupWindow(activity).apply {
            contentView = View(activity)
            setBackgroundDrawable(null)
            width = 1
            height = ViewGroup.LayoutParams.MATCH_PARENT
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            isTouchable = false
            isOutsideTouchable = false
            isFocusable = false
        }

    /**
     * One instance is added in show and removed in dismissPopups, so both calls use the same
     * reference.
     */
    private val layoutListener = PopupLayoutListener(this, activity)

    fun show() {
        // The ruler is shown only from this popup's layout callback, so nothing is measured before
        // show().
        keyboardPopWin.showAtLocation(findDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
        keyboardPopWin.contentView.addOnLayoutChangeListener(layoutListener)
    }

    fun hide() {
        dismissPopups()
    }

    fun dismissPopups() {
        if (rulerPopWin.isShowing)
            rulerPopWin.dismiss()
        keyboardPopWin.dismiss()
        // The listener is removed after dismissing, so no later layout of this view can re-show
        // the ruler.
        keyboardPopWin.contentView.removeOnLayoutChangeListener(layoutListener)
    }

    private fun findDecorView(): View {
        // Resolves the activity through the ruler's content view context, which is the
        // constructor's activity for the default popups.
        return rulerPopWin.contentView.context.toActivity<Activity>().window.decorView
    }

    /**
     * Runs on each keyboard-popup layout and schedules one measurement against a freshly laid-out
     * ruler.
     */
    class PopupLayoutListener(
        private val provider: PopupHeightProvider,
        private val activity: Activity
    ) : View.OnLayoutChangeListener {

        private val keyboardRect = Rect()
        private val rulerRect = Rect()

        override fun onLayoutChange(
            view: View?,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int
        ) {
            view ?: return

            // Re-showing the ruler makes it lay out again, so the listener added below measures
            // after this keyboard-popup change.
            if (provider.rulerPopWin.isShowing) {
                provider.rulerPopWin.dismiss()
            }
            provider.rulerPopWin.showAtLocation(provider.findDecorView(), Gravity.BOTTOM or Gravity.START, 0, 0)
            provider.rulerPopWin.contentView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {

                override fun onLayoutChange(
                    view: View?,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view ?: return
                    // Removes itself first, so each listener measures once and listeners from
                    // earlier keyboard layouts do not pile up.
                    provider.rulerPopWin.contentView.removeOnLayoutChangeListener(this)

                    // Both rects are in screen coordinates, so their bottoms can be compared
                    // directly.
                    provider.rulerPopWin.contentView.getGlobalVisibleRect(rulerRect)
                    provider.keyboardPopWin.contentView.getGlobalVisibleRect(keyboardRect)

                    // For example, a ruler bottom of 2400 and a keyboard popup bottom of 1600
                    // give 800; equal bottoms give 0, which counts as hidden.
                    val keyboardHeight = rulerRect.bottom - keyboardRect.bottom
                    val orientation = activity.resources.configuration.orientation
                    // isShowing is true only for a positive height. dispatchState drops values
                    // that have not changed.
                    provider.dispatchState(keyboardHeight, orientation, keyboardHeight > 0)

                    // onRulerLayout is a member extension of PopupFactory, so it can be called
                    // only inside this apply scope. It receives both bottoms after every
                    // measurement.
                    provider.callback?.apply {
                        view.onRulerLayout(keyboardRect.bottom, rulerRect.bottom)
                    }
                }

            })
        }

    }

    /**
     * Builds popups with the same settings as the defaults above. Its onRulerLayout hook does
     * nothing.
     */
    class PopupFactory {

        fun createRulerPopWin(activity: Activity): PopupWindow {
            return PopupWindow(activity).apply {
                contentView = View(activity)
                setBackgroundDrawable(null)
                width = 1
                height = ViewGroup.LayoutParams.MATCH_PARENT
                inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
        }

        /**
         * Receives the ruler view with both bottoms after each measurement. This version has an
         * empty body.
         */
        fun View.onRulerLayout(keyboardBottom: Int, rulerBottom: Int) {
        }

        fun createKeyboardPopWin(activity: Activity): PopupWindow {
            return PopupWindow(activity).apply {
                contentView = View(activity)
                setBackgroundDrawable(null)
                width = 1
                height = ViewGroup.LayoutParams.MATCH_PARENT
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
                isTouchable = false
                isOutsideTouchable = false
                isFocusable = false
            }
        }

    }

}
