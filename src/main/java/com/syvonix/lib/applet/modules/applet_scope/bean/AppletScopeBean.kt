/*
 * Pairs a scope name with the user's answer and lists the scope names the library defines itself.
 */
package com.syvonix.lib.applet.modules.applet_scope.bean

/**
 * One scope an applet asks the user for, such as "scope.userInfo", and the user's answer.
 */
class AppletScopeBean(val scope: String, var status: Status? = null) {

    /**
     * These are the only two answers; a null status means the user has not answered yet.
     */
    enum class Status { ALLOW, DISALLOW }

    companion object {
        /** The library's own scopes, beside the ones plugins add. */
        @JvmField
        val INTERNAL_SCOPE_LIST = listOf(
            "scope.userInfo", "scope.userLocation", "scope.camera", "scope.record",
            "scope.writePhotosAlbum", "scope.getPhoneNumber"
        )
    }
}
