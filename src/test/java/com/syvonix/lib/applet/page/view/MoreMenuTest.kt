/*
 * Robolectric tests that open the applet's more menu, click an item found by its label and check
 * its effect. The effects checked are a share request to the service, a started feedback activity,
 * and a pinned launcher shortcut.
 */
package com.syvonix.lib.applet.page.view

import android.content.pm.ShortcutManager
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MoreMenuTest {

    @Test
    fun forwardAsksTheServiceWhatToShare() {
        val run = AppletRun()
        // tapMore yields views keyed by label; getValue throws if the label is absent.
        run.tapMore().getValue("Forward").performClick()
        assertTrue(run.lastJs, run.lastJs.startsWith("ServiceJSBridge.subscribeHandler('onShareAppMessage',{\"from\":\"menu\"}"))
    }

    @Test
    fun feedbackOpensTheFeedbackPage() {
        val run = AppletRun()
        run.tapMore().getValue("Feedback").performClick()
        assertEquals(FeedBackSubmitActivity::class.java.name, shadowOf(run.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun addToDesktopPinsAShortcutThatStartsTheApplet() {
        val run = AppletRun()
        run.tapMore().getValue("Add to desktop").performClick()
        // single() also requires that exactly one shortcut was pinned.
        val shortcut = run.app.getSystemService(ShortcutManager::class.java).pinnedShortcuts.single()
        assertEquals("app1", shortcut.id)
        assertEquals(FinAppHomeActivity::class.java.name, shortcut.intent!!.component!!.className)
        // The shortcut's intent carries the app info as JSON in an extra, which must name app1.
        assertTrue(shortcut.intent!!.getStringExtra(FinAppHomeActivity.EXTRA_APP_INFO)!!.contains("\"appId\":\"app1\""))
    }
}
