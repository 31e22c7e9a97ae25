/*
 * Drives FinAppHomeActivity through applet launches that work from a local record, framework
 * marker and source files written in setUp. The tests play the framework's part: they publish
 * serviceStart and serviceReady through the WebViewEngine, then complete the page WebView's load
 * through its client's onPageFinished. The main looper is idled between steps so posted work runs.
 * Assertions cover the loading page, failure codes, the open callback, profiler milestones, route
 * queueing, night mode and orientation, theme updates, page errors, and a relaunch of the running
 * applet.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Looper
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppletLaunchTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * No server is started for this address, so launches depend on what setUp writes locally.
     */
    private val store = FinStoreConfig().apply { storeName = "demo"; apiServer = "http://127.0.0.1:9" }
    private val opened = mutableListOf<String>()
    private lateinit var controller: org.robolectric.android.controller.ActivityController<FinAppHomeActivity>

    @Before
    fun setUp() {
        FinAppClient.finAppConfig = FinAppConfig()
        // Collects the id of every applet the process client reports as opened.
        FinAppProcessClient.appletOpenCallback = FinAppProcessClient.AppletOpenCallback { _, appId, _ -> opened += appId }
        // Saves app1 with framework 1.0.0 and marks that framework version unzipped, so app1 can
        // launch without fetching anything.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "app1"; name = "Demo"; frameworkVersion = "1.0.0" })
        File(StorageUtil.getFrameworkVersionDir(app, "demo", "1.0.0"), StorageUtil.getUnzipSuccessFileName()).createNewFile()
        // Empty page files for the index and two extra routes, so navigateTo and redirectTo have
        // targets in app1's source folder.
        listOf("index/index", "b/b", "c/c").forEach { File(sourceDir(), "pages/$it.html").apply { parentFile!!.mkdirs() }.writeText("") }
    }

    /**
     * startApplet only fires an activity intent; it is taken from the shadow application and the
     * activity is built from it with setup().
     */
    private fun start(appId: String = "app1", hostNightMode: Int? = null, params: FinAppInfo.StartParams? = null): FinAppHomeActivity {
        FinAppClient.appletApiManager.startApplet(app, store, appId, params)
        val intent = shadowOf(app).nextStartedActivity
        // The night-mode extra is put on the intent before the activity is built, so it is present
        // from the start.
        hostNightMode?.let { intent.putExtra("hostAppNightMode", it) }
        // Kept so a later test can deliver a new intent to the same running activity.
        controller = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup()
        return controller.get()
    }

    /**
     * Creates the source folder if it does not exist, so callers can write files into it straight
     * away.
     */
    private fun sourceDir(appId: String = "app1", version: String = "1.0.0") =
        File(AppConfig(appId, "demo", version).getMiniAppSourcePath(app)).apply { mkdirs() }

    /** Launches app1 and plays its service JS and first page to the end of the launch. */
    private fun launch(appJson: String = """{"pages":["pages/index/index"]}""", params: FinAppInfo.StartParams? = null): FinAppHomeActivity {
        // Without service.html the launch fails with 13000, as missingServiceFileFailsWith13000
        // shows.
        File(sourceDir(), "service.html").writeText("<html></html>")
        val activity = start(params = params)
        // The cast assumes the service runs on a WebViewEngine and throws otherwise.
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        // The JSON published with serviceStart is the applet's app config, and its pages list
        // names the first page.
        engine.publish("custom_event_serviceStart", appJson, null)
        engine.publish("custom_event_serviceReady", "{}", null)
        // Runs the posted work that creates the first page before finishLoading reads it.
        idle()
        finishLoading(activity.finAppletContainer.getCurrentPage()!!)
        return activity
    }

    private fun finishLoading(page: com.syvonix.lib.applet.page.AppletPage) {
        val webView = page.pageCore.pageWebView
        // Reports the last loaded URL as finished, standing in for the page frame completing its
        // load.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun launchFromLocalRecordRunsServiceAndFirstPageToSuccess() {
        val source = File(AppConfig("app1", "demo", "1.0.0").getMiniAppSourcePath(app))
        source.mkdirs()
        File(source, "service.html").writeText("<html></html>")
        File(source, "page-frame.html").writeText("<html></html>")

        val activity = start()
        val container = activity.finAppletContainer
        val engine = container.getAppService()!!.jsEngine as WebViewEngine
        assertEquals("file://" + File(source, "service.html").path, shadowOf(engine.webView).lastLoadedUrl)

        // The framework's service JS reports its start and readiness.
        engine.publish("custom_event_serviceStart", """{"pages":["pages/index/index"]}""", null)
        engine.publish("custom_event_serviceReady", "{}", null)
        idle()
        val page = container.getCurrentPage()!!
        assertEquals("pages/index/index.html", page.url)
        // The loading page stays attached while the first page is still loading.
        assertTrue(container.getLoadingPage().parent != null)

        // The page frame finishes loading.
        val webView = page.pageCore.pageWebView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
        assertNull(container.getLoadingPage().parent)
        // The open callback fires once, and only after the first page has finished.
        assertEquals(listOf("app1"), opened)
        // Only the launch milestones are kept, so other profiler events cannot break the
        // comparison; the milestones must appear in exactly this order.
        val events = container.getLoader().finAppletPerformanceProfiler.events.map { it.first.name }
        assertEquals(
            listOf("load_service_start", "load_service_done", "on_service_start", "on_service_ready", "launch_first_page", "cold_start_done"),
            events.filter { it in setOf("load_service_start", "load_service_done", "on_service_start", "on_service_ready", "launch_first_page", "cold_start_done") }
        )
    }

    @Test
    fun missingServiceFileFailsWith13000() {
        // setUp writes page files but no service.html, so loading the service fails.
        val activity = start()
        idle()
        // The failure is shown in the loading page's failure layout, with the code at the end of
        // the message.
        val failure = activity.finAppletContainer.getLoadingPage().failureLayout
        assertEquals(android.view.View.VISIBLE, failure.visibility)
        assertTrue(activity.findViewById<android.widget.TextView>(com.syvonix.lib.applet.R.id.tvFailureMessage).text.endsWith("(13000)"))
    }

    @Test
    fun offlineWebAppletShowsItsEntryFileWithNavigationBarAndCapsule() {
        // projectType 2 is launched as an offline web applet rather than through the service and
        // page frame.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "web1"; name = "Web"; frameworkVersion = "0.0.0"; projectType = 2 })
        val source = sourceDir("web1", "0.0.0")
        // miniprogramRoot and entryFile combine into site/index.html under the source folder, the
        // URL the web view is expected to load.
        File(source, "packageExtConfig.json").writeText("""{"miniprogramRoot":"site","entryFile":"index.html"}""")
        val activity = start("web1")
        idle()
        // The first child of webContainer is the HtmlWebLayout that shows the entry file.
        val webView = activity.findViewById<android.view.ViewGroup>(com.syvonix.lib.applet.R.id.webContainer)
            .getChildAt(0).let { (it as com.syvonix.lib.applet.page.view.webview.HtmlWebLayout).webView }
        assertEquals("file://" + File(source, "site/index.html").path, shadowOf(webView).lastLoadedUrl)
        assertNull(activity.finAppletContainer.getLoadingPage().parent)
        assertEquals(listOf("web1"), opened)
        // Tapping the capsule's more button must not fail, and the navigation bar is present in
        // the layout.
        activity.findViewById<android.view.View>(com.syvonix.lib.applet.R.id.capsuleMoreButton).performClick()
        assertTrue(activity.findViewById<android.view.View>(com.syvonix.lib.applet.R.id.navigationBar) != null)
    }

    @Test
    fun hostWithCustomLoadingContentSeesFrameworkFailureInADialog() {
        // No unzip marker exists for framework 9.9.9, so this launch ends in a framework failure.
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "app2"; name = "Two"; frameworkVersion = "9.9.9" })
        // A loading callback that returns true puts the host in charge of the loading content, and
        // the failure then comes up in a dialog.
        FinAppProcessClient.appletLoadingCallback = FinAppProcessClient.AppletLoadingCallback { true }
        try {
            start("app2")
            var dialog: android.app.Dialog? = null
            // Polls up to 100 rounds, idling the looper and then sleeping 50 ms each round (about
            // five seconds in all), until a dialog appears.
            for (i in 0 until 100) {
                idle()
                dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()
                if (dialog != null) break
                Thread.sleep(50)
            }
            val message = dialog!!.findViewById<android.widget.TextView>(android.R.id.message).text.toString()
            // The message must be some text followed by a numeric code in parentheses, such as
            // "Failed (12020)".
            assertTrue(message, message.matches(Regex(".+\\(\\d+\\)")))
        } finally {
            // The callback is a static field, so it is reset even when an assertion fails, leaving
            // later tests unaffected.
            FinAppProcessClient.appletLoadingCallback = null
        }
    }

    @Test
    fun routeEventsWaitForTheOpeningPage() {
        val container = launch().finAppletContainer
        // Both route events are dispatched back to back, before either has run.
        container.dispatchEvent("navigateTo", """{"url":"/pages/b/b"}""", false, null)
        container.dispatchEvent("redirectTo", """{"url":"/pages/c/c"}""", false, null)
        idle()
        // After idling, only navigateTo has run: redirectTo waits until page b, the page it would
        // replace, finishes loading.
        assertEquals("pages/b/b.html", container.getCurrentPage()!!.url)
        finishLoading(container.getCurrentPage()!!)
        assertEquals("pages/c/c.html", container.getCurrentPage()!!.url)
        // The stack holds the index page and c, because the redirect replaced b.
        assertEquals(2, container.pageContainer.childCount)
    }

    @Test
    fun startHooksApplyHostNightModeAndOrientation() {
        // Both settings are applied when the activity starts: the host's night mode becomes the
        // activity's local night mode, and the orientation becomes its requested orientation.
        FinAppClient.finAppConfig = FinAppConfig().apply {
            uiConfig.isAutoAdaptDarkMode = true
            uiConfig.commonUISupportOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        val activity = start(hostNightMode = androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES)
        assertEquals(androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES, activity.delegate.localNightMode)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun themeChangeIsSentToTheServiceAsOnThemeUpdate() {
        FinAppClient.finAppConfig = FinAppConfig().apply { uiConfig.isAutoAdaptDarkMode = true }
        val activity = launch("""{"pages":["pages/index/index"],"darkmode":true}""")
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        // Switches the resource qualifiers to night; onConfigurationChanged is then called
        // directly to deliver the change.
        RuntimeEnvironment.setQualifiers("+night")
        // With darkmode true in the app config, the change reaches the service as an onThemeUpdate
        // script.
        activity.onConfigurationChanged(activity.resources.configuration)
        assertTrue(shadowOf(engine.webView).lastEvaluatedJavascript.contains("onThemeUpdate"))
    }

    @Test
    fun pageErrorsShowTheNotFoundPageOrTheErrorView() {
        val container = launch().finAppletContainer
        val page = container.getCurrentPage()!!.pageCore
        // An ordinary page error, here 12017, shows the page's error view.
        container.getReporter().reportPageError(page, com.syvonix.lib.applet.model.Error(12017, "Broken", ""))
        assertEquals(android.view.View.VISIBLE, page.errorView.visibility)
        // A 404 carrying the page-not-found text instead loads HTML with the not-found notice into
        // the page's htmlWebLayout.
        container.getReporter().reportPageError(page, com.syvonix.lib.applet.model.Error(404, app.getString(com.syvonix.lib.applet.R.string.fin_applet_page_not_found), ""))
        assertEquals(android.view.View.VISIBLE, page.htmlWebLayout.visibility)
        assertTrue(shadowOf(page.htmlWebLayout.webView).lastLoadDataWithBaseURL.data.contains(app.getString(com.syvonix.lib.applet.R.string.fin_applet_page_not_found_notice)))
    }

    @Test
    fun startingTheRunningAppletAgainRelaunchesAtItsPage() {
        val activity = launch()
        FinAppClient.appletApiManager.startApplet(app, store, "app1", FinAppInfo.StartParams().apply { pageURL = "/pages/b/b" })
        // The second start produces a new intent, which is delivered to the running activity
        // rather than used to build another one.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        idle()
        assertEquals("pages/b/b.html", activity.finAppletContainer.getCurrentPage()!!.url)
        // Only one page remains, because the relaunch drops the earlier stack and opens b.
        assertEquals(1, activity.finAppletContainer.pageContainer.childCount)
    }

    @Test
    fun aColdStartWithAPageAndQueryTellsTheServiceItsPathAndQuery() {
        // The first page's url joins pageURL and launchParams as pages/b/b.html?id=7.
        val activity = launch(params = FinAppInfo.StartParams().apply { pageURL = "/pages/b/b"; launchParams = "id=7" })
        assertEquals("pages/b/b.html?id=7", activity.finAppletContainer.getCurrentPage()!!.url)
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        // The service receives the path without its leading slash or .html suffix, and the query
        // parsed into an object.
        assertEquals("""ServiceJSBridge.subscribeHandler('onServiceReadyDone',{"path":"pages/b/b","query":{"id":"7"},"referrerInfo":{}},0)""", shadowOf(engine.webView).lastEvaluatedJavascript)
    }
}
