package com.syvonix.lib.applet.tbs

/**
 * The answer to a JS dialog (alert, confirm, prompt), whichever engine shows it.
 */
interface JsResult
