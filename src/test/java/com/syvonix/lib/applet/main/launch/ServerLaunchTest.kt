/*
 * Runs full launches of the sample applet against a StubAppletServer and checks each outcome. The
 * cases cover normal fetching of info, framework and archive, launching offline, info already held
 * in the intent, re-downloading a stream framework, a bad framework MD5, failed framework info,
 * encrypted info meant for another request, and launch by QR code. start decodes the FinAppInfo
 * from the launch intent, lets a test change it, then builds the activity from the rewritten
 * intent. waitFor polls until the service WebView has loaded or a failure message is shown. The
 * stub's request log shows which calls each launch made.
 */
package com.syvonix.lib.applet.main.launch

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import appletserver.StubAppletServer
import com.syvonix.example.SampleApplet
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appinfo.AppletDataStore
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.WebViewEngine
import com.syvonix.lib.applet.utils.StorageUtil
import org.junit.After
import com.syvonix.lib.applet.api.waitUntil
import org.junit.Assert.assertEquals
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ServerLaunchTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Started when the instance is built and stopped in tearDown; its secret matches the store's
     * sdkSecret.
     */
    private val server = StubAppletServer("secret").start()
    private val store = FinStoreConfig().apply { storeName = "demo"; apiServer = server.url; sdkSecret = "secret" }

    @Before
    fun setUp() {
        FinAppClient.finAppConfig = FinAppConfig()
        // The store manager is a process singleton: records of earlier tests would be local records.
        StoreManager.getInstance(app).appletStore.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The edit has to happen before buildActivity, because the info is encoded as JSON in the
     * intent the activity reads.
     */
    private fun start(edit: (FinAppInfo) -> Unit = {}): FinAppHomeActivity {
        FinAppClient.appletApiManager.startApplet(app, store, SampleApplet.APP_ID)
        val intent = shadowOf(app).nextStartedActivity
        // The info is decoded from JSON with gSon, edited, and encoded back into the same extra.
        val info = gSon.fromJson(intent.getStringExtra(FinAppHomeActivity.EXTRA_APP_INFO), FinAppInfo::class.java)
        edit(info)
        intent.putExtra(FinAppHomeActivity.EXTRA_APP_INFO, gSon.toJson(info))
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
    }

    /**
     * Runs the main looper, its clock keeping up with real time, until [done], while OkHttp and the
     * unzip run on their threads.
     */
    private fun waitFor(done: () -> Boolean) {
        // After the condition holds, one more idle runs whatever the finished background work
        // posted to the main looper.
        waitUntil(done)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Yields null until a WebViewEngine service exists; as? also turns any other engine into null.
     */
    private fun serviceUrl(activity: FinAppHomeActivity) =
        (activity.finAppletContainer.getAppService()?.jsEngine as? WebViewEngine)?.let { shadowOf(it.webView).lastLoadedUrl }

    private fun failure(activity: FinAppHomeActivity) = activity.findViewById<TextView>(R.id.tvFailureMessage).text.toString()

    /**
     * Either outcome ends a wait: the service has loaded or a failure message is shown.
     */
    private fun launched(activity: FinAppHomeActivity) = serviceUrl(activity) != null || failure(activity).isNotEmpty()

    @Test
    fun normalLaunchFetchesInfoFrameworkAndArchiveThenLoadsTheService() {
        SampleApplet.serve(server, tmp.root)
        val activity = start()
        waitFor { launched(activity) }

        assertEquals("", failure(activity))
        assertTrue(serviceUrl(activity)!!.endsWith("/source/service.html"))
        // The normal path asks for gray applet info and the latest basic pack, then downloads the
        // framework zip and the applet archive.
        assertTrue(server.requests.containsAll(listOf("/api/v1/mop/runtime/applet/gray", "/api/v1/mop/runtime/latest-basic-pack", "/files/framework/1.0.0.zip", "/api/v1/mop/applet/download/demo-applet/1")))
        assertTrue(StorageUtil.isFrameworkUnzipped(app, "demo", SampleApplet.FRAMEWORK_VERSION))
        assertEquals("Sample applet", AppletDataStore(app).getApplet(SampleApplet.APP_ID)!!.name)
    }

    @Test
    fun offlineLaunchFailsWith10001() {
        // With no active network the launch fails with 10001 before sending any request.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = start()
        waitFor { launched(activity) }
        assertTrue(failure(activity).endsWith("(10001)"))
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun launchFromHeldInfoWithPackagesFetchesOnlyTheFramework() {
        SampleApplet.serve(server, tmp.root)
        // Held info with a title and an __APP__ package skips the applet info and archive
        // requests; only the basic pack and the framework are fetched, in that order.
        val activity = start { it.appTitle = "Held"; it.packages = listOf(Package(name = "__APP__")) }
        // The wait also ends once the profiler logs load_service_start.
        waitFor { launched(activity) || activity.finAppletContainer.getLoader().finAppletPerformanceProfiler.events.any { it.first.name == "load_service_start" } }

        assertEquals(listOf("/api/v1/mop/runtime/latest-basic-pack", "/files/framework/1.0.0.zip"), server.requests)
        assertEquals(SampleApplet.FRAMEWORK_VERSION, activity.mFinAppInfo.frameworkVersion)
    }

    @Test
    fun aStreamFrameworkWithANewSha256AndTheSameMd5IsDownloadedAgain() {
        SampleApplet.serve(server, tmp.root)
        val zip = File(tmp.root, "framework.zip")
        // The served framework has ftpkgSha256 "new", while the local info file records the same
        // version and the zip's real MD5 with "old".
        server.framework(SampleApplet.FRAMEWORK_VERSION, zip, ftpkgSha256 = "new")
        // The matching MD5 alone does not keep the stored framework, because the differing sha256
        // triggers a fresh .ftpkg download.
        File(StorageUtil.getFrameworkInfoPath(app, "demo")).apply { parentFile!!.mkdirs() }
            .writeText("""{"version":"${SampleApplet.FRAMEWORK_VERSION}","downMd5":"${StubAppletServer.md5(zip)}","ftpkgSha256":"old"}""")
        val activity = start { it.appTitle = "Held"; it.packages = listOf(Package(name = "__APP__")) }
        waitFor { "/files/framework/1.0.0.ftpkg" in server.requests || failure(activity).isNotEmpty() }
        assertTrue(server.requests.toString(), "/files/framework/1.0.0.ftpkg" in server.requests)
    }

    @Test
    fun frameworkWithABadMd5FailsTheLaunchWithItsCode() {
        // With a framework MD5 that the zip does not match, the launch fails with 12020 and the
        // framework is not left unzipped.
        SampleApplet.serve(server, tmp.root, frameworkMd5 = "0".repeat(32))
        val activity = start()
        waitFor { failure(activity).isNotEmpty() }
        assertTrue(failure(activity), failure(activity).endsWith("(12020)"))
        assertTrue(!StorageUtil.isFrameworkUnzipped(app, "demo", SampleApplet.FRAMEWORK_VERSION))
    }

    @Test
    fun failedFrameworkInfoEndsTheLaunchInsteadOfWaiting() {
        // Only the applet is registered and no framework is served, so the framework info request
        // fails and the launch ends with a message instead of waiting.
        server.applet(mapOf("appId" to SampleApplet.APP_ID, "sequence" to 1), archive = File(tmp.root, "none.zip").apply { writeText("x") })
        val activity = start()
        waitFor { failure(activity).isNotEmpty() }
        assertTrue(failure(activity), failure(activity).isNotEmpty())
    }

    @Test
    fun encryptedInfoForAnotherRequestFailsTheLaunchWith12006AndThrowsNothing() {
        val thrown = mutableListOf<Throwable>()
        // Uncaught exceptions from any thread are collected instead of crashing; the previous
        // handler is restored in finally and the list is checked afterwards.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        try {
            SampleApplet.serve(server, tmp.root)
            // With encrypted server data and a reply uuid that does not belong to this request,
            // the launch fails with 12006 through the v2 gray endpoint.
            server.replyUuid = "another"
            store.encryptServerData = true
            val activity = start()
            waitFor { failure(activity).isNotEmpty() }
            assertTrue(failure(activity), failure(activity).endsWith("(12006)"))
            assertTrue("/api/v2/mop/runtime/applet/gray" in server.requests)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), thrown)
    }

    @Test
    fun launchByQrCodeResolvesTheAppletThenLoadsTheService() {
        SampleApplet.serve(server, tmp.root, codeId = "qr-1")
        // With a blank appId and a code id, the launch first resolves the applet through the code
        // endpoint, then loads the sample's release applet.
        val activity = start { it.appId = ""; it.codeId = "qr-1" }
        waitFor { launched(activity) }

        assertEquals("", failure(activity))
        assertEquals(SampleApplet.APP_ID, activity.mFinAppInfo.appId)
        assertEquals("release", activity.mFinAppInfo.appType)
        assertTrue(server.requests.any { it.endsWith("/mop/runtime/applet/code") })
    }
}
