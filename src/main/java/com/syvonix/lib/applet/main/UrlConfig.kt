/*
 * Looks up the address of a page the runtime serves, by key; the result may be null.
 */
package com.syvonix.lib.applet.main

/**
 * The addresses of the pages the runtime itself serves to an applet, by key ("business").
 */
interface UrlConfig {

    fun getUrl(key: String): String?
}
