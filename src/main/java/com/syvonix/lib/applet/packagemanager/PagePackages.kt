package com.syvonix.lib.applet.packagemanager

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.normalizePageName
import com.syvonix.lib.applet.modules.ext.toErrorMessage
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * The packages a page needs, from the applet's info, where they are already in its source folder.
 * A minimal part that PackageManager2.fetchPackages (downloads, unzip, progress) takes over once it
 * builds: a main or independent package alone, a subpackage after the main package; with no
 * packages, none when the page's file exists; else error 13001.
 */
internal class PagePackages(private val activity: FinAppHomeActivity) {

    fun loadPackages(path: String?, callback: FinCallback<List<Package>>) {
        val packages = activity.mFinAppInfo.packages.orEmpty()
        val page = normalizePageName(path)
        if (page.isNullOrBlank()) return notFound(callback)
        if (packages.isEmpty()) {
            val source = activity.mAppConfig.getMiniAppSourcePath(activity)
            if (File(source, path!!).exists()) callback.onSuccess(emptyList()) else notFound(callback)
            return
        }
        val pack = packages.firstOrNull { pack ->
            pack.pages.orEmpty().any { it.removeSuffix(".html").removeSuffix(".webview.js").removeSuffix(".appservice.js") == page }
        } ?: return notFound(callback)
        if (pack.name == APP_PACKAGE || pack.independent == true) {
            callback.onSuccess(listOf(pack))
            return
        }
        val main = packages.firstOrNull { it.name == APP_PACKAGE } ?: return notFound(callback)
        callback.onSuccess(listOf(main, pack))
    }

    private fun notFound(callback: FinCallback<List<Package>>) {
        callback.onError(13001, activity.getString(R.string.fin_applet_page_not_found_notice).toErrorMessage())
    }

    companion object {
        private const val APP_PACKAGE = "__APP__"
    }
}
