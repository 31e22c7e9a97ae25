package com.syvonix.lib.applet.rpc.json.annotation

/**
 * Marks a field that goes into, and is read from, the JSON text of an RPC message.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class JsonField
