/*
 * Launches the sample applet from a StubAppletServer and checks how its package manager handles
 * the subpackage "sub". A plain subpackage is fetched as a zip locked with the MD5 string of
 * "miniprogram" plus the app id, then marked local. A stream subpackage whose stored file never
 * appears fails with code 9000 instead of waiting. A service script with a percent sign in its
 * name does not stop the first page from loading. launch resets the config and stored applets,
 * serves and starts the applet, and builds the home activity from the started intent.
 */
package com.syvonix.lib.applet.packagemanager

import appletserver.StubAppletServer
import com.syvonix.example.SampleApplet
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.main.FinAppContextInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.MD5Utils
import org.junit.After
import com.syvonix.lib.applet.api.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PackagesTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The stub is built with the same SDK secret that the store config passes to startApplet.
     */
    private val server = StubAppletServer("secret").start()

    @After
    fun tearDown() = server.stop()

    private lateinit var activity: FinAppHomeActivity

    /**
     * Launches the sample applet whose main package lists [pages], with the subpackage "sub" (its
     * fields [sub]), and gives its package manager once the main package is in.
     */
    private fun launch(sub: Map<String, Any?>, pages: List<String> = listOf("pages/index/index")): PackageManager {
        FinAppClient.finAppConfig = FinAppConfig()
        // Clearing the stored applets makes each launch fetch fresh metadata from the stub.
        StoreManager.getInstance(app).appletStore.clear()
        SampleApplet.serve(server, tmp.root)
        val zip = SampleApplet.zip(File(tmp.root, "sub.zip"), mapOf("sub/pages/a.html" to "<view>a</view>"), MD5Utils.getMD5String("miniprogram${SampleApplet.APP_ID}"))
        // The sub map's fields are merged into the "sub" package entry. For example, ftpkgUrl
        // turns it into a stream subpackage.
        server.applet(
            mapOf("appId" to SampleApplet.APP_ID, "sequence" to 1, "appletType" to "release", "frameworkVersion" to SampleApplet.FRAMEWORK_VERSION,
                "packages" to listOf(mapOf("name" to "__APP__", "pages" to pages), mapOf("name" to "sub", "root" to "sub", "pages" to listOf("sub/pages/a")) + sub)),
            packages = mapOf("__APP__.zip" to File(tmp.root, "applet.zip"), "sub.zip" to zip)
        )
        FinAppClient.appletApiManager.startApplet(app, FinStoreConfig().apply { storeName = "demo"; apiServer = server.url; sdkSecret = "secret" }, SampleApplet.APP_ID)
        activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val manager = (activity.getAppContext() as FinAppContextInner).packageManager
        // Returns only once the main package is present and the framework zip has been requested.
        waitUntil { manager.hasPackages() && "/files/framework/1.0.0.zip" in server.requests }
        return manager
    }

    @Test
    fun aSubpackageIsDownloadedAsAPasswordZipAndUnzippedAfterTheMainPackage() {
        val manager = launch(emptyMap())

        var loaded: List<Package>? = null
        // Asks for the packages a page needs. For sub/pages/a the list ends with "sub", which must
        // be local once fetched.
        manager.fetchPackages("sub/pages/a", object : FinCallback<List<Package>> {
            override fun onSuccess(data: List<Package>) { loaded = data }
            override fun onError(code: Int, error: String?) { throw AssertionError("$code $error") }
            override fun onProgress(progress: Int, result: String?) {}
        })
        waitUntil { loaded != null }
        assertEquals("sub", loaded!!.last().name)
        assertTrue("/api/v1/mop/applet/download/demo-applet/1/sub.zip" in server.requests)
        assertTrue(manager.isPackageLocal(loaded!!.last()))
    }

    @Test
    fun aStreamSubpackageWithNoStoredFileAfterItsDownloadFailsInsteadOfWaiting() {
        val manager = launch(mapOf("ftpkgUrl" to "/files/sub.ftpkg"))
        var failed: Int? = null
        try {
            manager.fetchPackages("sub/pages/a", object : FinCallback<List<Package>> {
                override fun onSuccess(data: List<Package>) { throw AssertionError("loaded $data") }
                override fun onError(code: Int, error: String?) { failed = code }
                override fun onProgress(progress: Int, result: String?) {}
            })
            waitUntil { failed != null }
        } finally {
            // AppletCacheManager state outlives the test, so the applet is marked uncached in
            // finally.
            AppletCacheManager.setCached(SampleApplet.APP_ID, false)
        }
        // The zip is still requested. The failure, code 9000, comes from the missing stored file
        // afterwards.
        assertTrue("/api/v1/mop/applet/download/demo-applet/1/sub.zip" in server.requests)
        assertEquals(9000, failed)
    }

    @Test
    fun theFirstPageLoadsWhenAServiceScriptNameHasAPercentSign() {
        // The second page name carries a percent sign.
        launch(emptyMap(), listOf("pages/index/index", "pages/100%.appservice.js"))
        val engine = activity.finAppletContainer.getAppService()!!.jsEngine as WebViewEngine
        waitUntil { shadowOf(engine.webView).lastLoadedUrl != null }
        // serviceStart and then serviceReady are published by hand in the order the service sends
        // them. After that, the current page reports its app service as loaded.
        engine.publish("custom_event_serviceStart", """{"pages":["pages/index/index"]}""", null)
        engine.publish("custom_event_serviceReady", "{}", null)
        waitUntil { activity.finAppletContainer.getCurrentPage()?.pageCore?.isAppServiceLoaded == true }
        assertTrue(activity.finAppletContainer.getCurrentPage()!!.pageCore.isAppServiceLoaded)
    }
}
