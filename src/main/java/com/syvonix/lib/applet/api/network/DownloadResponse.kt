/*
 * Cookies and header JSON shared by the headers event and the success result.
 */
package com.syvonix.lib.applet.api.network

import org.json.JSONArray
import org.json.JSONObject

class DownloadResponse(
    val cookies: JSONArray,
    val header: JSONObject
)
