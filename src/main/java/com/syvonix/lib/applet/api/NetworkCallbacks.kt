/*
 * Failure answers for the network modules. Unlike apiFail, unknownHost and
 * forceCellularNetworkError take the full errMsg text.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.DomainChecker

/*
 * The failures of the network calls, whose messages the modules write whole.
 */

/** [url][DomainChecker.Result.url] is not in the applet's domain list. */
fun illegalDomain(callback: ICallback, event: String, result: DomainChecker.Result) =
    callback.onFail(apiFail(event, "url not in domain list: ${result.url}"))

/**
 * The JVM name keeps the extension apart from the top-level illegalDomain, which has the same
 * parameters once compiled.
 */
@JvmName("illegalDomainOf")
fun ICallback.illegalDomain(event: String, result: DomainChecker.Result) = illegalDomain(this, event, result)

/** [prefix] is the event's failure text, the host lookup's reason follows it. */
fun unknownHost(callback: ICallback, prefix: String) = fail(callback, "$prefix unknown host")

/**
 * With prefix "request:fail request fail:", the errMsg is "request:fail request fail: unknown
 * host".
 */
@JvmName("unknownHostOf")
fun ICallback.unknownHost(prefix: String) = unknownHost(this, prefix)

/** The call asked for the cellular network and none could be had. */
fun ICallback.forceCellularNetworkError() = fail("request:fail force cellular network unavailable")
