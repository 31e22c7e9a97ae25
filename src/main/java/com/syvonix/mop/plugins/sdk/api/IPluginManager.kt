package com.syvonix.mop.plugins.sdk.api

/**
 * The plug-in manager the host reaches through FinPluginClient.
 */
interface IPluginManager
