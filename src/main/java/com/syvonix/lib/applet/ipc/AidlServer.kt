package com.syvonix.lib.applet.ipc

/** The host side under the name that the API code uses. */
typealias AidlServer = IpcChannel
