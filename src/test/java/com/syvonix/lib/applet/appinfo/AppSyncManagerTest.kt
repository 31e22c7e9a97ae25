/*
 * Tests when AppSyncManager unzips an applet archive into the source path. The first sync unzips.
 * Later syncs unzip again only after the app's md5 changes, not merely because the unzipped files
 * were deleted. A cached archive whose stream folder is missing must report an error instead of
 * leaving the callback waiting.
 */
package com.syvonix.lib.applet.appinfo

import com.syvonix.example.SampleApplet
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.waitUntil
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.MD5Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppSyncManagerTest {

    @Test
    fun theArchiveIsUnzippedAgainOnlyWhenItsUnzipRecordNoLongerMatches() {
        val run = AppletRun()
        val info = run.activity.mFinAppInfo
        val source = File(run.activity.mAppConfig.getMiniAppSourcePath(run.app), "app.js")
        val zip = SampleApplet.zip(File(run.app.cacheDir, "a.zip"), mapOf("app.js" to "1"), MD5Utils.getMD5String("miniprogram${info.appId}"))
        info.appPath = zip.absolutePath
        info.appVersion = "1"
        info.md5 = "m1"

        /** Whether this sync unzipped the archive. */
        fun sync(): Boolean {
            var done = false
            var unzipped = false
            AppSyncManager().syncApplet(run.activity, info, object : FinSimpleCallback<Any>() {
                override fun onSuccess(result: Any?) { done = true }
                // A progress report of 103 counts as the unzip step; once set, the flag stays
                // true.
                override fun onProgress(progress: Int, info: String?) { unzipped = unzipped || progress == 103 }
            })
            // Polls for up to five seconds, idling the main looper each turn, because the sync
            // answers asynchronously.
            val end = System.currentTimeMillis() + 5000
            while (!done && System.currentTimeMillis() < end) { run.idle(); Thread.sleep(10) }
            return unzipped
        }

        assertEquals(true, sync())
        assertEquals("1", source.readText())
        source.delete()
        // With the md5 unchanged, the second sync skips the unzip, so the deleted app.js stays
        // missing.
        assertEquals(listOf(false, false), listOf(sync(), source.exists()))
        info.md5 = "m2"
        // A new md5 no longer matches the unzip record, so the archive is unzipped again and
        // app.js comes back.
        assertEquals(listOf(true, true), listOf(sync(), source.exists()))
    }

    @Test
    fun aCachedArchiveWithoutItsStreamFolderFailsTheSyncInsteadOfWaiting() {
        val run = AppletRun()
        val info = run.activity.mFinAppInfo
        // The path names an archive file that is never created.
        info.appPath = File(run.app.cacheDir, "none.zip").absolutePath
        info.appVersion = "2"
        var failed: Int? = null
        // Marks the applet as cached so the sync takes the cached route; the finally resets this
        // shared flag so other tests do not see it.
        AppletCacheManager.setCached(info.appId, true)
        try {
            AppSyncManager().syncApplet(run.activity, info, object : FinSimpleCallback<Any>() {
                override fun onError(code: Int, error: String?) { failed = code }
            })
            waitUntil { failed != null }
        } finally {
            AppletCacheManager.setCached(info.appId, false)
        }
        // The asserted value is the code passed to onError.
        assertEquals(13004, failed)
    }
}
