/*
 * Wraps an OkHttp response; its body can be read only once, through either stream() or string().
 */
package com.syvonix.lib.applet.net

import okhttp3.Response
import java.io.InputStream

class FinHttpResponse(private val response: Response) {

    fun stream(): InputStream? {
        return response.body()?.byteStream()
    }

    fun string(): String? {
        return response.body()?.string()
    }

}
