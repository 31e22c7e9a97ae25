/*
 * String helpers for empty checks and fallbacks, page path forms and reading one key from JSON
 * text. toPagePath strips every leading "/", while normalizePageName strips only one and also
 * drops ".html".
 */
package com.syvonix.lib.applet.modules.ext

import org.json.JSONException
import org.json.JSONObject

fun nullIfEmpty(value: String?): String? {
    // Null and "" both give null; any other string, even " ", is returned as it is.
    return if (value.isNullOrEmpty()) null else value
}

/**
 * first when it is not empty, else second.
 */
fun firstNotEmpty(first: String?, second: String?): String? {
    // second is returned even when it is null or empty too.
    return if (first.isNullOrEmpty()) second else first
}

fun isNotEmpty(value: String?): Boolean {
    return !value.isNullOrEmpty()
}

fun isNotNullOrEmpty(value: String?): Boolean {
    return !value.isNullOrEmpty()
}

@JvmName("isNotNullOrEmptyString")
fun String?.isNotNullOrEmpty(): Boolean {
    return !isNullOrEmpty()
}

/**
 * The package's own zip password when it has one, else defaultPassword.
 */
fun getZipPassword(password: String?, defaultPassword: String): String {
    return if (password.isNullOrEmpty()) defaultPassword else password
}

/**
 * A page path as the package page lists hold it: without query, leading "/" or ".html". For
 * example "/pages/a/index.html?x=1" gives "pages/a/index". Null stays null.
 */
fun normalizePageName(page: String?): String? {
    // Only a trailing ".html" is removed, so "a.html.bak" stays as it is, and "//a" keeps one
    // slash and gives "/a".
    return page?.substringBefore('?')
        ?.removePrefix("/")
        ?.removeSuffix(".html")
}

/**
 * The string under key in the JSON object text json, or defaultValue when the text is not a JSON
 * object or has no such key.
 */
fun getString(json: String?, key: String, defaultValue: String): String {
    if (json.isNullOrEmpty()) {
        return defaultValue
    }
    return try {
        // optString also turns a number into text, so {"k":1} gives "1".
        JSONObject(json).optString(key, defaultValue)
    } catch (e: JSONException) {
        defaultValue
    }
}

/**
 * A page's path as a file below the applet's source folder: without query or leading "/". For
 * example "/pages/a/index.html?x=1" gives "pages/a/index.html".
 */
fun String.toPagePath(): String {
    // trimStart drops every leading "/", so "//a" gives "a".
    return substringBefore('?').trimStart('/')
}

fun String?.nullToEmpty(): String = this ?: ""

/**
 * Whether this is a content or file uri, which is read through the content resolver as it is.
 */
fun String.isSupportedUri(): Boolean = startsWith("content://") || startsWith("file://")
