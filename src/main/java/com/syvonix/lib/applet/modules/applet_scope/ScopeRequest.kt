/*
 * Collects the scopes one API call needs as unanswered AppletScopeBean entries, with a flag that
 * has the user asked again every time.
 */
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * The scopes one API call needs; with always-request the user is asked each time, whatever was
 * answered before.
 */
class ScopeRequest {

    /**
     * Entries keep the order of the addScope calls, and a scope added twice appears twice.
     */
    val requestScopeList = mutableListOf<AppletScopeBean>()

    private var alwaysRequest = false

    fun addScope(scope: String) {
        requestScopeList.add(AppletScopeBean(scope))
    }

    fun setAlwaysRequest(alwaysRequest: Boolean) {
        this.alwaysRequest = alwaysRequest
    }

    fun isAlwaysRequest() = alwaysRequest
}
