/*
 * Matches urls against the allowed list with java.net.URI, comparing the host ignoring case and
 * only the scheme and port an entry names.
 */
package com.syvonix.lib.applet.main

import java.net.URI

/**
 * The applet's domain list for its network calls. An entry is a host or a scheme://host[:port];
 * an empty list allows every url.
 */
class DomainChecker(private val domains: List<String>) {

    /** Whether [url] may be called. */
    class Result(val url: String, private val allowed: Boolean) {
        fun isAllowed(): Boolean = allowed
    }

    fun checkDomain(url: String): Result {
        if (domains.isEmpty()) return Result(url, true)
        val uri = URI(url)
        // A bare host gets a "//" prefix so URI reads it as the authority; an entry with port 443
        // does not match a url with no port, whose URI port is -1.
        return Result(url, domains.any { matches(URI(if (it.contains("://")) it else "//$it"), uri) })
    }

    private fun matches(entry: URI, uri: URI): Boolean =
        entry.host.equals(uri.host, true) &&
            (entry.scheme == null || entry.scheme.equals(uri.scheme, true)) &&
            (entry.port == -1 || entry.port == uri.port)
}
