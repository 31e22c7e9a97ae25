/*
 * Maps each applet release type to the string it is identified by, and parses such a string back
 * to its constant.
 */
package com.syvonix.lib.applet.modules.store

enum class FinAppletType(val value: String) {

    /**
     *   试用版
     */
    TRIAL("trial"),

    /**
     *   临时版
     */
    TEMPORARY("temporary"),

    /**
     *   远程调试版
     */
    REMOTE_DEBUG("remoteDebug"),

    /**
     *  体验版
     */
    REVIEW("review"),

    /**
     * 正式版
     */
    RELEASE("release"),

    /**
     * 开发版
     */
    DEVELOPMENT("development");

    companion object {

        /**
         *  解析转换
         *
         *  @param value String
         *  @return FinAppletType
         */
        @JvmStatic
        fun parse(value: String): FinAppletType = when (value) {
            // Matching is exact and case-sensitive; any other value, such as "Release", throws
            // IllegalArgumentException instead of returning null.
            TRIAL.value -> TRIAL
            TEMPORARY.value -> TEMPORARY
            REMOTE_DEBUG.value -> REMOTE_DEBUG
            REVIEW.value -> REVIEW
            RELEASE.value -> RELEASE
            DEVELOPMENT.value -> DEVELOPMENT
            else -> throw IllegalArgumentException("No enum constant ${FinAppletType::class.java}(value = $value)")
        }
    }
}
