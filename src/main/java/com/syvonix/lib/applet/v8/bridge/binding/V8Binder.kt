/*
 * Exposes Java methods to JavaScript by registering them on a V8 object through reflection.
 */
package com.syvonix.lib.applet.v8.bridge.binding

import com.eclipsesource.v8.V8Object
import java.lang.reflect.Modifier

/**
 * Makes an object's methods callable from JS as functions of a V8 object.
 */
object V8Binder {

    /** Registers each public method that [receiver]'s class declares on [v8Object], under its name. */
    fun bind(v8Object: V8Object, receiver: Any) {
        // Inherited methods are skipped. Each method is registered under its own Java name, so
        // overloads share one JS name.
        receiver.javaClass.declaredMethods.filter { Modifier.isPublic(it.modifiers) }.forEach {
            v8Object.registerJavaMethod(receiver, it.name, it.name, it.parameterTypes)
        }
    }
}
