/*
 * Converts response headers into a DownloadResponse that holds a JSON object of headers and a JSON
 * array of cookies, and it also builds a map from header name to values out of OkHttp Headers.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {
    /**
     * An empty map gives an empty cookie array and an empty header object. Otherwise the values
     * are joined with the default ", " separator, so ["a","b"] becomes "a, b", and "Set-Cookie"
     * matches in any letter case.
     */
    fun headersToJson(headers: Map<String, List<String>>): DownloadResponse {
        if (headers.isEmpty()) {
            return DownloadResponse(JSONArray(), JSONObject())
        }
        val headersResponse = JSONObject()
        val cookies = JSONArray()
        for (key in headers.keys) {
            // Each header's values are joined into one string; Set-Cookie values are also collected one by one
            headersResponse.put(key, headers.getValue(key).joinToString { header ->
                if (key.equals("Set-Cookie", true)) {
                    cookies.put(header)
                }
                header
            })
        }

        return DownloadResponse(cookies, headersResponse)
    }

    fun toMapHeaders(headers: Headers): Map<String, List<String>> {
        return headers.names().associateWith { headers.values(it) }
    }
}
