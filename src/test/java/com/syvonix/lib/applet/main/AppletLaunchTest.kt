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
    private val store = FinStoreConfig().apply { storeName = "demo"; apiServer = "http://127.0.0.1:9" }
    private val opened = mutableListOf<String>()

    @Before
    fun setUp() {
        FinAppClient.finAppConfig = FinAppConfig()
        FinAppProcessClient.appletOpenCallback = FinAppProcessClient.AppletOpenCallback { _, appId, _ -> opened += appId }
        AppletDataStore(app).saveApplet(FinApplet().apply { id = "app1"; name = "Demo"; frameworkVersion = "1.0.0" })
        File(StorageUtil.getFrameworkVersionDir(app, "demo", "1.0.0"), StorageUtil.getUnzipSuccessFileName()).createNewFile()
    }

    private fun start(): FinAppHomeActivity {
        FinAppClient.appletApiManager.startApplet(app, store, "app1")
        val intent = shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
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
        assertTrue(container.v().parent != null)

        // The page frame finishes loading.
        val webView = page.pageCore.pageWebView
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
        assertNull(container.v().parent)
        assertEquals(listOf("app1"), opened)
        val events = container.getLoader().finAppletPerformanceProfiler.events.map { it.first.name }
        assertEquals(
            listOf("load_service_start", "load_service_done", "on_service_start", "on_service_ready", "launch_first_page", "cold_start_done"),
            events.filter { it in setOf("load_service_start", "load_service_done", "on_service_start", "on_service_ready", "launch_first_page", "cold_start_done") }
        )
    }

    @Test
    fun missingServiceFileFailsWith13000() {
        val activity = start()
        idle()
        val failure = activity.finAppletContainer.getLoadingPage().failureLayout
        assertEquals(android.view.View.VISIBLE, failure.visibility)
        assertTrue(activity.findViewById<android.widget.TextView>(com.syvonix.lib.applet.R.id.tvFailureMessage).text.endsWith("(13000)"))
    }
}
