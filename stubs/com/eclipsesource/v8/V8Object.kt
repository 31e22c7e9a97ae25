// Stand-in for the J2V8 engine's V8Object: a JS object living in a V8 runtime. No native V8
// library ships with this build, so no object can be made in one.
package com.eclipsesource.v8

open class V8Object(v8: V8) {
    /**
     * Unlike J2V8, whose constructor makes a new empty JS object in the runtime of v8, this one
     * always throws, so no V8Object is ever built.
     */
    init {
        throw UnsatisfiedLinkError("no V8 engine in this build")
    }

    /** Makes [methodName] of [receiver] callable from JS as [jsFunctionName] of this object. */
    fun registerJavaMethod(receiver: Any, methodName: String, jsFunctionName: String, parameterTypes: Array<Class<*>>): V8Object =
        throw UnsatisfiedLinkError("no V8 engine in this build")
}
