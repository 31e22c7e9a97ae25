package com.syvonix.mop.plugins.core.manager

import com.syvonix.mop.plugins.sdk.api.IPluginManager

/**
 * The plug-in manager FinPluginClient creates.
 */
class PluginManagerImpl : IPluginManager
