/*
 * Answers each query by reading the container at call time, so its results follow
 * FinAppletContainer.updateFinAppInfo. Only PackageManager and OkHttpUtil are kept, each built on
 * first use; the HTTP helper keeps the FinAppConfig of that first use.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.manager.cache.AppletCacheManager
import com.syvonix.lib.applet.packagemanager.PackageManager
import com.syvonix.lib.applet.utils.OkHttpUtil

/**
 * The [FinAppContext] of the applet that a container runs; it reads the container's current state.
 */
internal class FinAppContextInner(private val container: FinAppletContainer) : FinAppContext {

    /** The applet's packages: which are loaded, and where their files are. */
    val packageManager by lazy { PackageManager(container.activity) }

    override fun getAppId(): String? = container.getFinAppInfo().appId

    override fun getFinAppConfig(): FinAppConfig = container.getFinAppConfig()

    override fun getFinAppInfo(): FinAppInfo = container.getFinAppInfo()

    override fun getAppConfig(): AppConfig = container.getAppConfig()

    override fun getStartParams(): FinAppInfo.StartParams? = container.getFinAppInfo().startParams

    /**
     * Asks AppletCacheManager with the current app id on every call.
     */
    override fun isLocalApplet(): Boolean = AppletCacheManager.isLocalApplet(getAppId())

    override fun isLocalAssetsApplet(): Boolean = AppletCacheManager.isLocalApplet(getAppId())

    private val httpUtil by lazy { OkHttpUtil(getFinAppConfig()) }

    override fun getOkHttpUtil(): OkHttpUtil = httpUtil
    /** No URL config reaches an applet in this tree, so there is none. */
    fun getUrlConfig(): UrlConfig? = null

    /** The hosts the applet's network calls may reach; empty allows every host. */
    var domains: List<String> = emptyList()

    /**
     * A new DomainChecker is built on each call from the current domains, so assigning domains
     * takes effect at the next check; the result is never null.
     */
    fun getDomainChecker(): DomainChecker? = DomainChecker(domains)
}
