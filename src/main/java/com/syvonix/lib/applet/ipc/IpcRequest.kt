/*
 * Has no members of its own; its Callback carries one of three outcomes: a string result, a code
 * with message, or cancel.
 */
package com.syvonix.lib.applet.ipc

/**
 * A call from the applet to the host side.
 */
open class IpcRequest {

    /** How the host side answers a call. */
    abstract class Callback {

        abstract fun onSuccess(result: String?)

        abstract fun onFailure(code: Int, message: String?)

        abstract fun onCancel()
    }
}
