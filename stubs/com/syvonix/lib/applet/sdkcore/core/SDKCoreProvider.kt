// Stand-in for the SDK's native core (its ftpkg stream decompressor), which no registry serves.
package com.syvonix.lib.applet.sdkcore.core

object SDKCoreProvider {

    private val sdkCoreManager by lazy { SDKCoreManager() }

    fun getSDKCoreManager(): SDKCoreManager = sdkCoreManager
}
