/*
 * Runs AppletFavoriteManager against a StubAppletServer for a launched sample applet. It covers
 * the state, add, list and remove calls, the menu item that toggles the favourite, and the refusal
 * of a change for a trial applet. The calls finish asynchronously, so each step polls the
 * manager's per-user, per-applet cache with waitUntil. The stub's request log shows which
 * favourite endpoints were hit and in what order.
 */
package com.syvonix.lib.applet.favorite

import appletserver.StubAppletServer
import com.syvonix.example.SampleApplet
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.favorite.resp.FavoriteAppletListResp
import org.junit.After
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FavoriteTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub starts as soon as the test instance is built and is stopped in tearDown; its secret
     * matches the store's sdkSecret.
     */
    private val server = StubAppletServer("secret").start()
    private val store = FinStoreConfig().apply { storeName = "demo"; apiServer = server.url; sdkSecret = "secret" }
    /**
     * A getter, so every read filters the requests logged so far, keeping those for favourite
     * endpoints.
     */
    private val favoriteRequests get() = server.requests.filter { "/favorite/" in it }
    private val manager = AppletFavoriteManager.instance

    @Before
    fun setUp() {
        FinAppClient.finAppConfig = FinAppConfig().apply { userId = "u1" }
        // Clearing the applet store keeps records from earlier tests from turning this launch into
        // one from local records.
        StoreManager.getInstance(app).appletStore.clear()
    }

    @After
    fun tearDown() = server.stop()

    /** Launches the sample applet, served as [appletType], for the first time and hands back its context. */
    private fun context(appletType: String): FinAppContext {
        // The extra sets the applet type that the stub reports, which decides whether favourite
        // changes are allowed.
        SampleApplet.serve(server, tmp.root, extra = mapOf("appletType" to appletType))
        FinAppClient.appletApiManager.startApplet(app, store, SampleApplet.APP_ID)
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // Waits until both the framework zip and the applet archive have been fetched, so the
        // launch is past its downloads before the context is handed back.
        waitUntil { "/files/framework/1.0.0.zip" in server.requests && "/api/v1/mop/applet/download/demo-applet/1" in server.requests }
        return activity.getAppContext()
    }

    @Test
    fun stateAddListAndRemoveGoThroughTheServerAndTheCache() {
        val ctx = context("release")
        // null means the state has not been fetched yet; after syncFavoriteState it turns into
        // false.
        assertNull(manager.isFavorite("u1", "demo-applet"))
        manager.syncFavoriteState(ctx)
        waitUntil { manager.isFavorite("u1", "demo-applet") != null }
        assertEquals(false, manager.isFavorite("u1", "demo-applet"))

        var done = false
        manager.addFavorite(ctx, { done = true }, {})
        waitUntil { done }
        assertEquals(true, manager.isFavorite("u1", "demo-applet"))

        var list: FavoriteAppletListResp? = null
        manager.getFavoriteList(ctx, 1, 10, { list = it }, {})
        waitUntil { list != null }
        assertEquals(listOf("demo-applet"), list!!.list!!.map { it.appId })

        done = false
        manager.removeFavorite(ctx, { done = true }, {})
        waitUntil { done }
        assertEquals(false, manager.isFavorite("u1", "demo-applet"))
        // One request each for state, add, list and remove.
        assertEquals(4, favoriteRequests.size)
    }

    @Test
    fun theMenuItemAddsAndRemovesTheFavouriteByItsState() {
        val run = AppletRun(FinAppConfig().apply { userId = "u1" }, "release", server.url)
        // AppletRun launches app1 itself; the state becomes known before the menu is used, and the
        // request order below lists that state call first.
        waitUntil { manager.isFavorite("u1", "app1") != null }
        // The menu label follows the cached state: "Add to favourites" while not a favourite,
        // "Remove from favourites" afterwards.
        run.tapMore().getValue("Add to favourites").performClick()
        waitUntil { manager.isFavorite("u1", "app1") == true }
        run.tapMore().getValue("Remove from favourites").performClick()
        waitUntil { manager.isFavorite("u1", "app1") == false }
        // The path segment between /favorite/ and the query string names each call.
        assertEquals(listOf("state", "add", "remove"), favoriteRequests.map { it.substringAfter("/favorite/").substringBefore("?") })
    }

    @Test
    fun aChangeOutsideAReleaseAppletFailsWithoutARequest() {
        var failed = false
        manager.addFavorite(context("trial"), {}, { failed = true })
        // Checked straight after the call, with no waiting, so the trial applet's refusal arrives
        // at once and sends nothing to the server.
        assertTrue(failed)
        assertTrue(favoriteRequests.isEmpty())
    }
}
