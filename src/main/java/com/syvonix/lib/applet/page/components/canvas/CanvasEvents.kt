/*
 * Routes the page's three canvas calls to the matching CanvasLayout methods, passing the
 * parameters and callback id through unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas

/** The page's canvas calls, which the page runs itself. */
internal val CANVAS_EVENTS = setOf("insertCanvas", "updateCanvas", "removeCanvas")

/** Runs the page's canvas call [event]; the answer goes to [callbackId]. */
internal fun CanvasLayout.dispatch(event: String?, params: String?, callbackId: String?) {
    // Any other event, null included, matches no branch and does nothing.
    when (event) {
        "insertCanvas" -> insertCanvas(params, callbackId)
        "updateCanvas" -> updateCanvas(params, callbackId)
        "removeCanvas" -> removeCanvas(params, callbackId)
    }
}
