/*
 * Wraps one store configuration and returns it unchanged through getFinStoreConfig.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinStoreConfig

/**
 * One applet store the host is configured with, by its FinStoreConfig.
 */
class FinAppStore(private val finStoreConfig: FinStoreConfig) {

    fun getFinStoreConfig(): FinStoreConfig = finStoreConfig
}
