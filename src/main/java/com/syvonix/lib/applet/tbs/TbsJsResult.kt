/*
 * Narrows JsResult to a TBS-specific type without adding any members.
 */
package com.syvonix.lib.applet.tbs

internal interface TbsJsResult : JsResult {
}
