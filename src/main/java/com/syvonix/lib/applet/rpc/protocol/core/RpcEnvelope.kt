package com.syvonix.lib.applet.rpc.protocol.core

/**
 * One message of the remote-debug RPC protocol, whose fields marked JsonField make up its JSON.
 */
interface RpcEnvelope
