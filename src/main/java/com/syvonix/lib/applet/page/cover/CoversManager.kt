/*
 * Turns JSON commands from a page into native cover views, namely image containers, text views and
 * scroll views, and answers each command through the page's callback handler. Each command is
 * parsed with Gson into a params object. A target is then found by view tag: first in the
 * scrolling covers layout, then in the fixed one, then in the extra parents and the player window.
 * Inserts pass the chosen parent and the params to a cover constructor, while updates, removals
 * and animations act on an existing ICover. Taps, scrolls and image size changes go back to the
 * page as custom_event_ JSON payloads through subscribeWebViewEvent.
 */
package com.syvonix.lib.applet.page.cover

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.media.video.PlayerWindowView
import com.syvonix.lib.applet.modules.ext.DimensionUtil
import com.syvonix.lib.applet.modules.ext.NumberUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * page may be null, and then every callback and event is dropped, because all output goes through
 * page?. or an early return. When touchEnabled is false, covers are built with no tap or scroll
 * listener. When onLoadCallback is set, it is called instead of sending the image load event.
 */
internal class CoversManager(
    private val page: PageView?,
    private val scrollCoversLayout: CoversLayout,
    private val fixedCoversLayout: CoversLayout,
    otherParents: List<FrameLayout>,
    private val touchEnabled: Boolean = true,
    private val onLoadCallback: (() -> Unit)? = null
) : CoversApi {

    companion object {
        private const val TAG = "CoversManager"
    }

    /**
     * Resolved lazily from the scroll layout. It is used to build covers, to convert dp values to
     * pixels, and as the Activity that findCoverView searches for the player window.
     */
    private val context: Context by lazy { scrollCoversLayout.context }
    private val gson: Gson by lazy { Gson() }

    /**
     * A copy of otherParents, so addExtraParent can grow this list without touching the caller's
     * list. Entries are searched in the order they were added.
     */
    private val extraParents: MutableList<FrameLayout> = ArrayList(otherParents)

    /**
     * No duplicate check is made, and nothing removes entries. A parent added here is searched
     * only after both covers layouts have missed.
     */
    fun addExtraParent(viewGroup: FrameLayout) {
        extraParents.add(viewGroup)
    }

    /**
     * The size listener is attached even when touch is disabled, so load reporting through
     * onCoverImageLoad still works without a tap listener.
     */
    fun insertImageView(json: String?, callbackName: String?) {
        val api = "insertImageView"
        insertCover(json, callbackName, api) { viewGroup, params ->
            val listener = if (touchEnabled) object : ICover.CoverTouchListener {
                override fun onCoverTap(cover: ICover<*>, event: MotionEvent) {
                    this@CoversManager.onCoverTap(cover, event)
                }
            } else null
            CoverContainer(
                context = context,
                parent = viewGroup,
                coverParams = params,
                pageCore = page,
                callback = listener,
                sizeListener = object : CoverContainer.SizeChangeListener {
                    override fun onSizeChanged(coverImage: CoverContainer, width: Int, height: Int) {
                        this@CoversManager.onCoverImageLoad(coverImage, width, height)
                    }
                }
            )
        }
    }

    /**
     * The api string only labels the log lines and the success or failure callback.
     */
    fun updateImageView(json: String?, callbackName: String?) {
        val api = "updateImageView"
        updateCover(json, callbackName, api)
    }

    fun removeImageView(json: String?, callbackName: String?) {
        val api = "removeImageView"
        removeCover(json, callbackName, api)
    }

    /**
     * Unlike the image path, no size listener is passed here, so text covers never raise a load
     * event.
     */
    fun insertTextView(json: String?, callbackName: String?) {
        val api = "insertTextView"
        insertCover(json, callbackName, api) { viewGroup, params ->
            val listener = if (touchEnabled) object : ICover.CoverTouchListener {
                override fun onCoverTap(cover: ICover<*>, event: MotionEvent) {
                    this@CoversManager.onCoverTap(cover, event)
                }
            } else null
            CoverTextView(
                context = context,
                parentLayout = viewGroup,
                coverParams = params,
                page = page,
                touchListener = listener
            )
        }
    }

    fun updateTextView(json: String?, callbackName: String?) {
        val api = "updateTextView"
        updateCover(json, callbackName, api)
    }

    fun removeTextView(json: String?, callbackName: String?) {
        val api = "removeTextView"
        removeCover(json, callbackName, api)
    }

    /**
     * Parses AnimateParams and requires finalStyle to be present. It finds the cover with the same
     * three-step tag lookup used by update and remove, then queues on the view's
     * ViewPropertyAnimator only those properties whose targets differ from the current values. A
     * missing, unparsable or non-ICover target fails the call. Success is sent as soon as the
     * animation starts, not when it ends.
     */
    fun animateCoverView(json: String?, callbackName: String?) {
        val api = "animateCoverView"
        FLog.d(TAG, "$api : $json, $callbackName")
        if (json.isNullOrBlank()) {
            sendFailure(callbackName, api)
            return
        }
        var animateParams: AnimateParams? = null
        try {
            animateParams = gson.fromJson(json, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (animateParams == null) {
            sendFailure(callbackName, api)
            return
        }
        val finalStyle = animateParams.finalStyle
        if (finalStyle == null) {
            sendFailure(callbackName, api)
            return
        }
        val viewId = animateParams.viewId
        // Lookup order is scroll layout, then fixed layout, then extra parents and player window,
        // so the first view with this tag in that order wins.
        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag<View>(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        val targetView = coverView
        if (targetView == null) {
            sendFailure(callbackName, api)
            return
        }
        // A plain view that happens to carry the tag is rejected. Only cover views can be
        // animated.
        if (targetView !is ICover<*>) {
            sendFailure(callbackName, api)
            return
        }
        var left: Float
        var top: Float
        // A non-null offsetTop selects the offset pair for both axes. For example, {left: 10, top:
        // 20, offsetTop: 5} ignores left and top, takes offsetLeft as absent, and so aims at
        // offsetLeft 0 and offsetTop 5 in dp. Without offsetTop, left and top are used. Both
        // values become translations, so they move the view relative to its laid-out position.
        if (finalStyle.offsetTop != null) {
            left = DimensionUtil.dp2px(context, NumberUtils.orZero(finalStyle.offsetLeft).toFloat()).toFloat()
            top = DimensionUtil.dp2px(context, NumberUtils.orZero(finalStyle.offsetTop).toFloat()).toFloat()
        } else {
            left = DimensionUtil.dp2px(context, NumberUtils.orZero(finalStyle.left).toFloat()).toFloat()
            top = DimensionUtil.dp2px(context, NumberUtils.orZero(finalStyle.top).toFloat()).toFloat()
        }
        // animate() returns the view's single shared animator, so a new call changes the settings
        // of any animation already running on this view.
        val animator = targetView.animate()
        animator.setDuration(animateParams.duration)
        val targetRotation = NumberUtils.orZero(finalStyle.rotate).toFloat()
        // Float equality against the current value decides whether a property is queued. An
        // unchanged property is left out of the animation.
        if (targetView.rotation != targetRotation) {
            animator.rotation(targetRotation)
        }
        val targetAlpha = NumberUtils.orDefault(finalStyle.opacity, 1f).toFloat()
        if (targetView.alpha != targetAlpha) {
            animator.alpha(targetAlpha)
        }
        val targetScaleX = NumberUtils.orDefault(finalStyle.scaleX, 1f).toFloat()
        if (targetView.scaleX != targetScaleX) {
            animator.scaleX(targetScaleX)
        }
        val targetScaleY = NumberUtils.orDefault(finalStyle.scaleY, 1f).toFloat()
        if (targetView.scaleY != targetScaleY) {
            animator.scaleY(targetScaleY)
        }
        val targetTranslationX = left
        if (targetView.translationX != targetTranslationX) {
            animator.translationX(targetTranslationX)
        }
        val targetTranslationY = top
        if (targetView.translationY != targetTranslationY) {
            animator.translationY(targetTranslationY)
        }
        // A cover scaled to zero on either axis ends up hidden
        animator.withStartAction(Runnable {
            if (targetView.visibility != View.VISIBLE) {
                if (targetScaleX != 0f && targetScaleY != 0f) {
                    targetView.visibility = View.VISIBLE
                }
            }
        })
        // Final visibility follows the target scale. For example, scaleX 0 and scaleY 1 ends GONE,
        // so the view stops taking layout space. Any other pair ends VISIBLE.
        animator.withEndAction(Runnable {
            if (targetScaleX == 0f || targetScaleY == 0f) {
                targetView.visibility = View.GONE
            } else {
                targetView.visibility = View.VISIBLE
            }
        })
        animator.start()
        sendSuccess(callbackName, api)
    }

    /**
     * The scroll listener carries both moves and taps. No page is passed to CoverScrollView,
     * unlike the image and text covers.
     */
    fun insertScrollView(json: String?, callbackName: String?) {
        val api = "insertScrollView"
        insertCover(json, callbackName, api) { viewGroup, params ->
            val listener = if (touchEnabled) object : CoverScrollView.ScrollCallback {
                override fun onCoverMove(cover: ICover<*>, event: MotionEvent) {
                    this@CoversManager.onCoverScroll(cover, event)
                }

                override fun onCoverTap(cover: ICover<*>, event: MotionEvent) {
                    this@CoversManager.onCoverTap(cover, event)
                }
            } else null
            CoverScrollView(
                context = context,
                parent = viewGroup,
                coverParams = params,
                callback = listener
            )
        }
    }

    fun updateScrollView(json: String?, callbackName: String?) {
        val api = "updateScrollView"
        updateCover(json, callbackName, api)
    }

    fun removeScrollView(json: String?, callbackName: String?) {
        val api = "removeScrollView"
        removeCover(json, callbackName, api)
    }

    /**
     * callbackName is forwarded as it is, even when null. Its handling is left to the page.
     */
    fun sendSuccess(callbackName: String?, methodName: String) {
        page?.invokeCallbackHandler(callbackName, apiOkString(methodName))
    }

    fun sendFailure(callbackName: String?, methodName: String) {
        page?.invokeCallbackHandler(callbackName, apiFailString(methodName))
    }

    /**
     * Reports one touch built from the event's primary pointer. clientX and clientY come from
     * MotionEvent.x and y, which are relative to the touched view, and pageX and pageY come from
     * the raw screen coordinates. The identifier is always 0, even in multi-touch.
     */
    fun onCoverTap(cover: ICover<*>, event: MotionEvent) {
        if (page == null) {
            return
        }
        val params = cover.coverParams
        val viewId = params.viewId
        FLog.d(TAG, "onCoverViewTapEvent $viewId $params ${event.actionIndex}")
        val touches = JSONArray()
            .put(
                JSONObject()
                    .put("clientX", event.x)
                    .put("clientY", event.y)
                    .put("pageX", event.rawX)
                    .put("pageY", event.rawY)
                    .put("force", event.pressure)
                    .put("identifier", 0)
            )
        val payload = JSONObject()
            .put("viewId", viewId)
            .put("touches", touches)
        // Image containers raise their own tap event name, and every other cover type shares the
        // generic cover view tap event.
        val eventName = if (cover is CoverContainer) {
            "custom_event_onCoverImageTapEvent"
        } else {
            "custom_event_onCoverViewTapEvent"
        }
        page.subscribeWebViewEvent(eventName, payload.toString())
    }

    /**
     * Only CoverScrollView reports scrolling. For other cover types nothing is sent. scrollTop is
     * the view's scrollY in pixels, not in dp.
     */
    fun onCoverScroll(cover: ICover<*>, event: MotionEvent) {
        if (page == null) {
            return
        }
        val viewId = cover.coverParams.viewId
        FLog.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
        if (cover is CoverScrollView) {
            val payload = JSONObject()
                .put("viewId", viewId)
                .put("scrollTop", cover.scrollY)
            page.subscribeWebViewEvent(
                "custom_event_onCoverViewScrollEvent",
                payload.toString()
            )
        }
    }

    /**
     * When onLoadCallback is set it takes precedence, and no event is sent to the page even if one
     * exists. Otherwise width and height are sent exactly as the size listener reported them.
     */
    fun onCoverImageLoad(coverImage: CoverContainer, width: Int, height: Int) {
        val callback = onLoadCallback
        if (callback != null) {
            callback()
            return
        }
        if (page == null) {
            return
        }
        val viewId = coverImage.coverParams.viewId
        FLog.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
        val payload = JSONObject()
            .put("viewId", viewId)
            .put("width", width)
            .put("height", height)
        page.subscribeWebViewEvent("custom_event_onCoverImageViewLoad", payload.toString())
    }

    /**
     * Shared insert flow. It checks the JSON, parses CoverParams, picks the parent layout, and
     * calls constructor with that parent and the params. Success is sent only after constructor
     * returns. Blank JSON, bad JSON and an unknown parentId each send failure, and no cover is
     * built.
     */
    fun insertCover(
        json: String?,
        callbackName: String?,
        methodName: String,
        constructor: (FrameLayout, CoverParams) -> Unit
    ) {
        FLog.d(TAG, "insert $methodName : $json, $callbackName")
        if (json.isNullOrBlank()) {
            FLog.d(TAG, "$methodName : fail with NullOrBlank")
            sendFailure(callbackName, methodName)
            return
        }
        var coverParams: CoverParams? = null
        try {
            coverParams = gson.fromJson(json, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "$methodName : fail with ${e.message}")
        }
        if (coverParams == null) {
            sendFailure(callbackName, methodName)
            return
        }
        // With no parentId, fixed == true selects the fixed layout, while false or absent selects
        // the scrolling layout. For example, {"fixed":true} goes to the fixed layout. With a
        // parentId such as "a", fixed is ignored and the cover is nested inside the view tagged
        // "a".
        val parentId = coverParams.parentId
        if (parentId.isNullOrBlank()) {
            val fixed = coverParams.fixed
            if (fixed == true) {
                constructor.invoke(fixedCoversLayout, coverParams)
            } else {
                constructor.invoke(scrollCoversLayout, coverParams)
            }
        } else {
            var parentLayout = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
            if (parentLayout == null) {
                parentLayout = fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
            }
            if (parentLayout == null) {
                val view = findCoverView(parentId)
                // From the extra parents and the player window, only a FrameLayout is accepted as
                // a parent. Any other match counts as not found.
                if (view is FrameLayout) {
                    parentLayout = view
                }
            }
            if (parentLayout == null) {
                FLog.d(TAG, "$methodName : fail with null parent cover view")
                sendFailure(callbackName, methodName)
                return
            }
            constructor.invoke(parentLayout, coverParams)
        }
        sendSuccess(callbackName, methodName)
    }

    /**
     * The whole parsed CoverParams is handed to the matched cover's applyParams, so how far an
     * update reaches depends on that cover's implementation.
     */
    fun updateCover(json: String?, callbackName: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $json, $callbackName")
        if (json.isNullOrBlank()) {
            sendFailure(callbackName, methodName)
            return
        }
        var coverParams: CoverParams? = null
        try {
            coverParams = gson.fromJson(json, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (coverParams == null) {
            sendFailure(callbackName, methodName)
            return
        }
        val viewId = coverParams.viewId
        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag<View>(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        if (coverView == null) {
            sendFailure(callbackName, methodName)
            return
        }
        if (coverView !is ICover<*>) {
            sendFailure(callbackName, methodName)
            return
        }
        // The smart cast from the ICover check above lets applyParams be called directly.
        coverView.applyParams(coverParams)
        sendSuccess(callbackName, methodName)
    }

    /**
     * Parses RemoveParams and finds the cover with the same three-step tag lookup used by update
     * and animate.
     */
    fun removeCover(json: String?, callbackName: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $json, $callbackName")
        if (json.isNullOrBlank()) {
            sendFailure(callbackName, methodName)
            return
        }
        var removeParams: RemoveParams? = null
        try {
            removeParams = gson.fromJson(json, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (removeParams == null) {
            sendFailure(callbackName, methodName)
            return
        }
        val viewId = removeParams.viewId
        var coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (coverView == null) {
            coverView = fixedCoversLayout.findViewWithTag<View>(viewId)
        }
        if (coverView == null) {
            coverView = findCoverView(viewId)
        }
        if (coverView == null) {
            sendFailure(callbackName, methodName)
            return
        }
        if (coverView !is ICover<*>) {
            sendFailure(callbackName, methodName)
            return
        }
        (coverView.parent as? ViewGroup)?.removeView(coverView)
        sendSuccess(callbackName, methodName)
    }

    // Searches the extra parents first, then the player window if it is showing
    private fun findCoverView(tag: String?): View? {
        // In each extra parent, the layout's own tag is checked before searching its children, and
        // the first parent that yields a match ends the loop.
        var targetView: View? = null
        for (layout in extraParents) {
            targetView = if (layout.tag == tag) layout else layout.findViewWithTag(tag)
            if (targetView != null) {
                break
            }
        }
        if (targetView == null) {
            // The player window is searched only when the context is an Activity, the view with
            // that id is a PlayerWindowView, and isShowing() returns true.
            val playerWindowView =
                (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window) as? PlayerWindowView
            if (playerWindowView != null && playerWindowView.isShowing()) {
                targetView = playerWindowView.findViewWithTag(tag)
            }
        }
        return targetView
    }
}
