package com.syvonix.example

import appletserver.StubAppletServer
import com.syvonix.lib.applet.utils.MD5Utils
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.File

/**
 * A sample applet written for the runs: a framework zip and the applet's archive, each zipped with
 * the password the library derives, and served by a stub applet server.
 */
object SampleApplet {

    const val APP_ID = "demo-applet"
    const val FRAMEWORK_VERSION = "1.0.0"

    private val frameworkFiles = mapOf(
        "service.html" to "<html><body><script>/* service layer */</script></body></html>",
        "page-frame.html" to "<html><body><div id=\"app\"></div></body></html>"
    )

    private val appletFiles = frameworkFiles + mapOf(
        "app-config.json" to """{"pages":["pages/index/index"],"entryPagePath":"pages/index/index"}""",
        "app-service.js" to "App({});Page({data:{text:'Hello from the sample applet'}});",
        "pages/index/index.html" to "<view>Hello from the sample applet</view>"
    )

    /** Writes the zips under [dir] and serves them from [server]; the framework md5 and the applet's type may be overridden. */
    fun serve(server: StubAppletServer, dir: File, frameworkMd5: String? = null, codeId: String? = null, appletType: String = "release") {
        val framework = zip(File(dir, "framework.zip"), frameworkFiles, MD5Utils.getMD5String("miniprogram$FRAMEWORK_VERSION"))
        val archive = zip(File(dir, "applet.zip"), appletFiles, MD5Utils.getMD5String("miniprogram$APP_ID"))
        server.framework(FRAMEWORK_VERSION, framework, frameworkMd5)
        server.applet(
            mapOf("appId" to APP_ID, "name" to "Sample applet", "version" to "1.0.0", "sequence" to 1, "appletType" to appletType, "frameworkVersion" to FRAMEWORK_VERSION),
            archive = archive,
            codeId = codeId
        )
    }

    fun zip(target: File, files: Map<String, String>, password: String): File {
        target.delete()
        val src = File(target.parentFile, target.name + ".src").apply { deleteRecursively() }
        val zip = ZipFile(target, password.toCharArray())
        val params = ZipParameters().apply { isEncryptFiles = true; encryptionMethod = EncryptionMethod.ZIP_STANDARD }
        files.forEach { (name, text) ->
            val file = File(src, name).apply { parentFile.mkdirs(); writeText(text) }
            zip.addFile(file, ZipParameters(params).apply { fileNameInZip = name })
        }
        return target
    }
}
