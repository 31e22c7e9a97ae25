/*
 * Lists a page's cover calls and routes each one to the matching CoversManager method, passing the
 * raw params JSON string and the callback id through unchanged.
 */
package com.syvonix.lib.applet.page.cover

/** The page's calls that the page's covers manager answers. */
internal val COVER_EVENTS = setOf(
    "insertImageView", "updateImageView", "removeImageView",
    "insertTextView", "updateTextView", "removeTextView",
    "insertScrollView", "updateScrollView", "removeScrollView",
    "animateCoverView"
)

/** Runs the page's cover call [event]; the answer goes to [callbackId]. */
internal fun CoversManager.dispatch(event: String?, params: String?, callbackId: String?) {
    // A null or unknown event matches no branch, so nothing runs and no callback is answered. An
    // event added to COVER_EVENTS without a branch here would be dropped silently.
    when (event) {
        "insertImageView" -> insertImageView(params, callbackId)
        "updateImageView" -> updateImageView(params, callbackId)
        "removeImageView" -> removeImageView(params, callbackId)
        "insertTextView" -> insertTextView(params, callbackId)
        "updateTextView" -> updateTextView(params, callbackId)
        "removeTextView" -> removeTextView(params, callbackId)
        "insertScrollView" -> insertScrollView(params, callbackId)
        "updateScrollView" -> updateScrollView(params, callbackId)
        "removeScrollView" -> removeScrollView(params, callbackId)
        "animateCoverView" -> animateCoverView(params, callbackId)
    }
}
