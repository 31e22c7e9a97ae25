/*
 * Checks the hint dialog shown when the launcher cannot pin shortcuts. Choosing "Add to desktop"
 * from the applet's More menu shows the dialog with the app label in its text. The detail link
 * opens WebViewActivity on the save-desktop-error page for the applet and closes the dialog. In
 * landscape, the dialog hides the status bar once it gains window focus.
 */
package com.syvonix.lib.applet.modules.shortcut

import android.app.Activity
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShortcutHintDialogTest {

    @Test
    fun whereTheLauncherCantPinAddToDesktopShowsTheHint() {
        val run = AppletRun()
        // With pinning unsupported, the menu item shows the hint instead of asking to pin.
        shadowOf(run.app.getSystemService(ShortcutManager::class.java)).setIsRequestPinShortcutSupported(false)
        run.tapMore().getValue("Add to desktop").performClick()
        val dialog = ShadowDialog.getLatestDialog() as ShortcutHintDialog
        val label = run.app.packageManager.getApplicationLabel(run.app.applicationInfo)
        assertEquals(run.app.getString(R.string.fin_applet_add_to_desktop_hint_content, label),
            dialog.findViewById<TextView>(R.id.tvHintContent).text.toString())

        dialog.findViewById<TextView>(R.id.tvDetail).performClick()
        val intent = shadowOf(run.activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        // The page address is the applet's API server plus a fixed path.
        assertEquals("http://127.0.0.1:9/mop/scattered-page/#/save-desktop-error", intent.getStringExtra(WebViewActivity.EXTRA_URL))
        assertEquals("app1", intent.getStringExtra(WebViewActivity.EXTRA_APP_ID))
        assertFalse(dialog.isShowing)
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeTheHintGoesFullScreen() {
        // A plain activity and an empty FinAppInfo are enough to show the dialog.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = ShortcutHintDialog(activity, FinAppInfo())
        dialog.show()
        // The fullscreen flag is applied on focus gain, so the test calls the focus callback
        // directly.
        dialog.onWindowFocusChanged(true)
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, dialog.window!!.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN)
    }
}
