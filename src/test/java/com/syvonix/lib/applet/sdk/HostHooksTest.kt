/*
 * Tests that host handlers named by class in FinAppConfig are called by an applet started with
 * AppletRun, and checks the capsule's default more and close buttons. The SDK creates the handlers
 * from their class names, so they are public nested classes. They report back through the shared
 * static received field. A test that reads received must reset it, or rely on its handler
 * overwriting it before anything appends. AppletRun starts applet app1 by default.
 */
package com.syvonix.lib.applet.sdk

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.sdk.api.AboutAppletHandler
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostHooksTest {

    /** A host's app.json handler, named by class in the config. */
    class AppJsons : IAppJsonHandler {
        /**
         * Stores the applet id and the raw app.json text, joined by one space.
         */
        override fun onAppJsonInit(appInfo: FinAppInfo, appJson: String) {
            received = appInfo.appId + " " + appJson
        }
    }

    companion object {
        /**
         * Static so that handler instances created by the SDK can write to it. The value survives
         * from one test to the next.
         */
        var received: String? = null
    }

    @Test
    fun hostAppJsonHandlerGetsTheAppJsonTheServiceStartedWith() {
        received = null
        // The handler is named only by its class name. The assertion shows it received the default
        // app.json of app1.
        AppletRun(FinAppConfig().apply { appJsonHandlerClass = AppJsons::class.java.name })
        assertEquals("""app1 {"pages":["pages/index/index"]}""", received)
    }

    @Test
    fun capsuleMoreButtonTogglesThePagesMenuAndCloseEndsTheApplet() {
        val run = AppletRun()
        // tapMore returns the menu items keyed by label. With no host handlers, exactly these
        // three appear, in this order.
        assertEquals(listOf("Forward", "Feedback", "Add to desktop"), run.tapMore().keys.toList())
        val page = run.activity.getCurrentPage()!!
        // The menu is looked for among the page's direct children. single() fails if there is no
        // MoreMenu or more than one.
        val menu = (0 until page.childCount).map { page.getChildAt(it) }.filterIsInstance<MoreMenu>().single()
        assertEquals(View.VISIBLE, menu.visibility)
        // A second tap on the more button hides the same menu again.
        run.tapMore()
        assertEquals(View.GONE, menu.visibility)
        run.activity.findViewById<View>(R.id.capsuleCloseButton).performClick()
        assertTrue(run.activity.isFinishing)
    }

    /** A host's capsule handler: it notes each tap, then does what the capsule would. */
    class Capsule : CapsuleHandler() {
        override fun onMoreButtonClick(context: Context, appId: String, handler: MoreButtonClickHandler) {
            // Plain assignment, not +=, so any value left from an earlier test is dropped. The
            // more tap must come before the close tap to produce "more app1, close app1".
            received = "more $appId"
            // Passes control back to the default behaviour, which is why tapMore still returns a
            // non-empty menu.
            handler.changeDefaultMoreMenuVisibility()
        }

        override fun onCloseButtonClick(context: Context, appId: String, handler: CloseButtonClickHandler) {
            received += ", close $appId"
            // Closing through the handler must still finish the activity, as the test asserts.
            handler.closeApplet()
        }
    }

    @Test
    fun hostCapsuleHandlerGetsTheCapsuleTaps() {
        val run = AppletRun(FinAppConfig().apply { capsuleHandlerClass = Capsule::class.java.name })
        assertTrue(run.tapMore().isNotEmpty())
        run.activity.findViewById<View>(R.id.capsuleCloseButton).performClick()
        assertEquals("more app1, close app1", received)
        assertTrue(run.activity.isFinishing)
    }

    @Test
    fun appJsonHidesTheCapsulesMoreButton() {
        // Overrides the app.json. The flag hides only the more button, and the close button stays
        // visible.
        val run = AppletRun(appJson = """{"pages":["pages/index/index"],"hideNavigationBarMoreButton":true}""")
        assertEquals(View.GONE, run.activity.findViewById<View>(R.id.capsuleMoreButton).visibility)
        assertEquals(View.VISIBLE, run.activity.findViewById<View>(R.id.capsuleCloseButton).visibility)
    }

    /** A host's about page, named by class in the config. */
    class About : AboutAppletHandler() {
        override fun goToAboutPage(context: Context, appInfo: FinAppInfo): Boolean {
            received = "about ${appInfo.appId}"
            return true
        }
    }

    @Test
    fun aboutItemOpensTheHostsAboutPage() {
        val run = AppletRun(FinAppConfig().apply { aboutAppletHandlerClass = About::class.java.name })
        // The default menu has no "About" item, so getValue throws unless this configuration adds
        // one.
        run.tapMore().getValue("About").performClick()
        assertEquals("about app1", received)
    }

    /** A host's settings page, which it shows for applets named Demo. */
    class Settings : IScopeSettingHandler {
        /**
         * The test applet is named "Demo", so this returns true for it and the "Settings" item is
         * expected in the menu.
         */
        override fun customizeSettingPageOnAppletInfo(applet: FinApplet) = applet.name == "Demo"

        override fun openCustomizeSettingPage(context: Context, applet: FinApplet) {
            received = "settings ${applet.id}"
        }
    }

    @Test
    fun settingsItemOpensTheHostsSettingsPage() {
        val run = AppletRun(FinAppConfig().apply { scopeSettingHandlerClass = Settings::class.java.name })
        run.tapMore().getValue("Settings").performClick()
        assertEquals("settings app1", received)
    }
}
