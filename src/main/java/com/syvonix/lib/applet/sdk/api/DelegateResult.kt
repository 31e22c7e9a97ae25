/*
 * The two outcomes a delegated network call can report back.
 */
package com.syvonix.lib.applet.sdk.api

/**
 * How the host's network-request handler ended a delegated call.
 */
enum class DelegateResult {
    SUCCESS, FAILURE
}
