package com.syvonix.lib.applet.appletdir

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.utils.MD5Utils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FinFilePathTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Uses the same store name, version and applet id as the providers below, so both sides
     * resolve against the same folders.
     */
    private fun convert(path: String) = AbsAppletDirProvider.convertFinFilePath(app, "demo", "1.0.0", "demo-applet", path, false)

    @Test
    fun usrStoreAndTempPathsResolveInTheUsersFoldersAndNoneEscapes() {
        FinAppClient.finAppConfig = FinAppConfig().apply { userId = "u1" }
        val user = MD5Utils.getMD5String("u1")
        listOf(
            AppletUsrDirProvider(app, "demo", "1.0.0", "demo-applet") to "finfile://usr/a/b.txt",
            AppletStoreDirProvider(app, "demo", "1.0.0", "demo-applet") to "finfile://store/b.txt",
            AppletStoreDirProvider(app, "demo", "1.0.0", "demo-applet") to "finfile://store/tmp_b.txt",
            AppletTempDirProvider(app, "demo", "1.0.0", "demo-applet") to "finfile://tmp_b.txt"
        ).forEach { (provider, path) ->
            val dir = provider.getDirForWrite()
            assertEquals(user, dir.name)
            assertEquals(File(dir, path.substringAfterLast("//").substringAfter("usr/").substringAfter("store/")).absolutePath, convert(path))
        }
        // The .. steps would leave the usr folder, so the conversion hands back the input string
        // as it was given.
        assertEquals("finfile://usr/../../x", convert("finfile://usr/../../x"))
    }
}
