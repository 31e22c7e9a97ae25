/*
 * Lists the feedback sub-types, each pairing the string sent with the feedback and the string
 * resource shown for it.
 */
package com.syvonix.lib.applet.modules.feedback

import com.syvonix.lib.applet.R

/**
 * The sub-types of a complaint and of a function fault; [key] is sent with the feedback.
 */
enum class FeedbackType(val key: String, private val label: Int) {
    FRAUD("fraud", R.string.fin_applet_fdbk_type_fraud),
    INFRINGEMENT("infringement", R.string.fin_applet_fdbk_type_infringement),
    ILLEGAL_CONTENT("illegalContent", R.string.fin_applet_fdbk_type_illegal_content),
    CRASH("crash", R.string.fin_applet_fdbk_type_crash),
    LAG("lag", R.string.fin_applet_fdbk_type_lag),
    DISPLAY_ERROR("displayError", R.string.fin_applet_fdbk_type_display_error);

    /**
     * The label is private, so callers get its resource id here and resolve the text themselves.
     */
    fun labelRes(): Int = label
}
