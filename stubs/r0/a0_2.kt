// Stand-in for the obfuscated ViewCompat (r0.a0_2), over the framework View and WindowInsets:
// C0 = setOnApplyWindowInsetsListener, n0 = requestApplyInsets; the listener gets the insets
// wrapped, whose l() is the top system window inset.
package r0

import android.view.View
import android.view.WindowInsets

object a0_2 {

    fun interface OnApplyInsetsListener {
        fun onApplyWindowInsets(view: View, insets: Insets): Insets
    }

    class Insets internal constructor(internal val insets: WindowInsets) {
        /** Top system window inset, in pixels. */
        @Suppress("DEPRECATION")
        fun l(): Int = insets.systemWindowInsetTop
    }

    @JvmStatic
    fun C0(view: View, listener: OnApplyInsetsListener) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            listener.onApplyWindowInsets(v, Insets(insets)).insets
        }
    }

    @JvmStatic
    fun n0(view: View) {
        view.requestApplyInsets()
    }
}
