// Stand-in for the obfuscated one-argument function type vn.l_2: Kotlin's (P) -> R, so a Java
// class implementing it (with invoke(P)) can be passed where Kotlin takes a lambda.
package vn

interface l_2<P, R> : (P) -> R
