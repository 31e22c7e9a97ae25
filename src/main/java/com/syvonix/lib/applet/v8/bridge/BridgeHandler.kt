package com.syvonix.lib.applet.v8.bridge

/**
 * The base of the objects that answer a V8 runtime's calls into the native side.
 */
abstract class BridgeHandler
