/*
 * Holds one process-wide plugin manager and one UI manager, each created lazily on first access
 * and then reused.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.core.manager.PluginManagerImpl
import com.syvonix.mop.plugins.core.manager.UIManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager
import com.syvonix.mop.plugins.sdk.api.IUIManager

object FinPluginClient {

    val pluginManager: IPluginManager by lazy { PluginManagerImpl() }

    val uiManager: IUIManager by lazy { UIManagerImpl() }

}
