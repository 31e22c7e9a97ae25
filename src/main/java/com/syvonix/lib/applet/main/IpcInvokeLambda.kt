/*
 * Holds an app id, a page key and a request, and sends the request over the IpcChannel it is given
 * when invoked.
 */
package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.ipc.IpcChannel
import com.syvonix.lib.applet.ipc.IpcRequest

internal class IpcInvokeLambda(
        private val appId: String,
        private val pageKey: String,
        private val request: IpcRequest
) : (IpcChannel) -> Unit {

    override fun invoke(ipc: IpcChannel) {
        ipc.send(appId, pageKey, request)
    }
}
