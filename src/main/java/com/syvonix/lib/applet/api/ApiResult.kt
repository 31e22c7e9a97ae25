/*
 * Pairs a success flag with one optional text; isSuccess reads the flag.
 */
package com.syvonix.lib.applet.api

/**
 * The outcome of a native task an API runs: on success the data to answer with, on failure the
 * reason.
 */
class ApiResult(private val success: Boolean, val data: String?) {

    fun isSuccess(): Boolean = success
}
