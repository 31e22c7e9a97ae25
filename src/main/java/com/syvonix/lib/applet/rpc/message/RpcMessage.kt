/*
 * An RPC envelope whose id, method, params and result fields are marked for JSON mapping.
 */
package com.syvonix.lib.applet.rpc.message

import com.syvonix.lib.applet.rpc.json.annotation.JsonField
import com.syvonix.lib.applet.rpc.protocol.core.RpcEnvelope
import org.json.JSONObject

class RpcMessage : RpcEnvelope {

    @field:JsonField
    @JvmField
    var id: Int? = null

    @field:JsonField
    @JvmField
    var method: String? = null

    @field:JsonField
    @JvmField
    var params: JSONObject? = null

    @field:JsonField
    @JvmField
    var result: JSONObject? = null

    /**
     * Worked out once, on first access; later changes to id do not update it.
     */
    val isResponse by lazy { id != null }
}
