package com.syvonix.mop.plugins.core.manager

import com.syvonix.mop.plugins.sdk.api.IUIManager

/**
 * The UI manager FinPluginClient creates.
 */
class UIManagerImpl : IUIManager
