/*
 * Carries a failure from an HTTP reply or a library step: convert builds it from a response,
 * withError and translateSpecificError attach the library code, and the getters choose the text
 * and title to show.
 */
package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.utils.AppContextProvider
import org.json.JSONObject

/**
 * A failed request to the applet server or a failed launch step: the library's error code, the
 * message to show, and what the server answered.
 */
class ApiError(
    var errorMsg: String = "",
    var bodyError: String = "",
    var httpStatusCode: Int = 0
) {

    /** The library's code for the failure, such as 12003; 0 when there is none. */
    var localCode = 0

    /**
     * Gives the failure the library's [code], and [msg] when the server said nothing readable.
     */
    fun translateSpecificError(code: Int, msg: String, context: Context): ApiError {
        localCode = code
        // A message parsed from the server body wins over msg; only a blank one is replaced.
        if (errorMsg.isBlank()) errorMsg = msg
        return this
    }

    fun getErrorLocalCode(context: Context): Int = localCode

    /**
     * Falls back to the raw body, so a reply without a readable error field is still shown as
     * text.
     */
    fun getErrorMsg(context: Context): String = errorMsg.ifBlank { bodyError }

    /**
     * Empty for codes without a title of their own, or when no app context is available.
     */
    fun getErrorTitle(context: Context): String = getTitleError(localCode)?.title ?: ""

    override fun toString() = "ApiError(localCode=$localCode, httpStatusCode=$httpStatusCode, errorMsg=$errorMsg)"

    companion object {

        private val titles = mapOf(
            12023 to R.string.fin_applet_error_code_download_framework_file_failed_title,
            12024 to R.string.fin_applet_error_code_download_applet_file_failed_title
        )

        fun withError(msg: String, code: Int) = ApiError(errorMsg = msg).apply { localCode = code }

        fun convert(response: retrofit2.Response<*>): ApiError =
            fromBody(response.code(), response.errorBody()?.string())

        /**
         * Reading the body consumes it, so the response body cannot be read again afterwards.
         */
        fun convert(response: okhttp3.Response): ApiError =
            fromBody(response.code(), response.body()?.string())

        /** The server's answer: its text, and the "error" field when it is a JSON object. */
        private fun fromBody(code: Int, body: String?): ApiError {
            val message = try {
                // A null or non-JSON body, or one without an error field, leaves the message
                // blank, and getErrorMsg then shows the body text.
                JSONObject(body ?: "").optString("error")
            } catch (e: Exception) {
                ""
            }
            return ApiError(message, body.orEmpty(), code)
        }

        /** The title the failure with [code] is shown under, where it has one of its own. */
        fun getTitleError(code: Int): Error? {
            val context = AppContextProvider.getGlobalAppContext() ?: return null
            // Only 12023 and 12024 have titles here; any other code gives null.
            return titles[code]?.let { Error(code, context.getString(it), "") }
        }
    }
}
