package com.syvonix.mop.plugins.sdk.api

/**
 * The UI manager the host reaches through FinPluginClient.
 */
interface IUIManager
