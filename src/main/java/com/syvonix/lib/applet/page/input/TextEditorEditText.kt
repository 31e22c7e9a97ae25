/*
 * Provides an EditText for page text input that can run embedded. An embedded editor keeps alpha 0
 * and stays VISIBLE, paints its content through a DrawCallback onto a canvas that the callback
 * supplies, and only gets touches through onEmbeddedTouchEvent until it has focus. Before focus,
 * the first move past touch slop decides once whether the editor can scroll that way. If it can,
 * the editor keeps the gesture, and any such move turns off long click. Callers set a simple State
 * through the mark methods.
 */
package com.syvonix.lib.applet.page.input

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import kotlin.math.abs

@SuppressLint("ViewConstructor", "AppCompatCustomView")
class TextEditorEditText(context: Context) : BaseEditText(context) {
    enum class InputType {
        INPUT, TEXTAREA
    }

    enum class State {
        IDLE, PRE_SHOW, SHOW, COMPLETE
    }

    interface DrawCallback {
        fun requestDraw(drawer: ((canvas: Canvas?) -> Unit)?)
    }

    companion object {
        private const val TAG = "TextEditorEditText"
    }

    /**
     * Only this constructor sets pageCore and type. onCreateInputConnection reads type, so an
     * instance built from a plain Context needs type assigned before an input connection is
     * created.
     */
    constructor(
        pageCore: PageView,
        inputId: Long,
        type: InputType,
        embedded: Boolean
    ): this(pageCore.context) {
        this.pageCore = pageCore
        this.inputId = inputId
        this.type = type
        setEmbedded(embedded)
    }

    lateinit var pageCore: PageView

    lateinit var type: InputType

    /**
     * A value of -1 means no id, which is the value hasInputId checks against.
     */
    var inputId: Long = -1L
        private set

    private var state = State.IDLE

    var textEditorInputType: String? = null

    var customKeyboard: Boolean = false

    var maxLength: Int = -1
        set(value) {
            // Values of zero or less leave the current filters alone. A value such as 140 replaces
            // every filter with a single 140-character LengthFilter.
            if (value > 0) {
                filters = arrayOf(InputFilter.LengthFilter(value))
            }
            field = value
        }

    private var callback: DrawCallback? = null

    fun setCallback(callback: DrawCallback?) {
        FLog.d(TAG, "setCallback $callback")
        this.callback = callback
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeHandles()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        FLog.d(TAG, "onDetachedFromWindow")
        // Clearing the callback on detach means later draw or focus changes request no more
        // external paints.
        setCallback(null)
    }

    private var isEmbedded: Boolean = false

    // 嵌入式输入框不直接显示，透明度置为0
    private fun setEmbedded(isEmbedded: Boolean) {
        if (isEmbedded) {
            alpha = 0f
        }
        this.isEmbedded = isEmbedded
    }

    /**
     * A null value means the current gesture is undecided. handleScroll fixes it to true or false
     * on the first move that passes touch slop.
     */
    private var interceptTouch: Boolean? = null

    private var downX: Float? = null
    private var downY: Float? = null

    private val touchSlop: Int by lazy { ViewConfiguration.get(context).scaledTouchSlop }

    private var longClickEnabled: Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    fun onEmbeddedTouchEvent(event: MotionEvent): Boolean {
        val action = event.action
        FLog.d(TAG, "onEmbeddedTouchEvent $action")
        // Once focused, the editor forwards and consumes every event, whatever its action.
        if (hasFocus()) {
            forwardTouch(event)
            return true
        }
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                interceptTouch = null
                longClickEnabled = true
                forwardTouch(event)
            }

            MotionEvent.ACTION_UP -> {
                // A gesture that never passed slop counts as a tap and is forwarded. Otherwise the
                // earlier scroll decision is returned.
                return if (interceptTouch == null) {
                    forwardTouch(event)
                    true
                } else {
                    interceptTouch!!
                }
            }

            MotionEvent.ACTION_MOVE -> {
                downX?.let { xValue ->
                    downY?.let { yValue ->
                        val deltaX = event.x - xValue
                        val deltaY = event.y - yValue
                        val absDeltaX = abs(deltaX)
                        val absDeltaY = abs(deltaY)
                        // The larger axis wins. For example, with dx=+30, dy=10 and slop 16, the
                        // move is horizontal and positive, so canScrollHorizontally(-1) decides.
                        if (absDeltaX > absDeltaY) {
                            if (deltaX > touchSlop) {
                                handleScroll(canScrollHorizontally(-1))
                            } else if (deltaX < -touchSlop) {
                                handleScroll(canScrollHorizontally(1))
                            }
                        } else {
                            if (deltaY > touchSlop) {
                                handleScroll(canScrollVertically(-1))
                            } else if (deltaY < -touchSlop) {
                                handleScroll(canScrollVertically(1))
                            }
                        }
                    }
                }

                // 自身可滚动时拦截并转发滑动事件
                if (interceptTouch == true) {
                    forwardTouch(event)
                    return true
                }
            }
        }
        return false
    }

    private fun handleScroll(canScroll: Boolean) {
        // The first decision holds for the rest of the gesture. Later moves still turn off long
        // click.
        if (interceptTouch == null) {
            interceptTouch = canScroll
        }
        longClickEnabled = false
    }

    override fun performLongClick(): Boolean {
        return if (longClickEnabled) {
            super.performLongClick()
        } else {
            // Returning true reports the long click as handled, so nothing else acts on it.
            true
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Unfocused embedded editors refuse normal dispatch, so they only see touches through
        // onEmbeddedTouchEvent.
        return if (isEmbedded && !hasFocus()) {
            false
        } else {
            super.dispatchTouchEvent(event)
        }
    }

    private fun forwardTouch(event: MotionEvent) {
        context.runOnUiThread {
            onTouchEvent(event)
        }
    }

    override fun draw(canvas: Canvas?) {
        FLog.d(TAG, "draw $canvas")
        if (isEmbedded) {
            // Embedded editors never paint into the view's own canvas and instead ask the callback
            // for one.
            drawToCallback()
        } else {
            super.draw(canvas)
        }
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        FLog.d(TAG, "onFocusChanged $focused")
        if (focused) {
            showHandles()
        } else {
            // On losing focus, an embedded editor hides its handles and repaints, so the external
            // surface drops the cursor.
            if (isEmbedded) {
                removeHandles()
                drawToCallback()
            }
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        return if (type == InputType.INPUT) {
            super.onCreateInputConnection(outAttrs)
        } else {
            val inputConnection = super.onCreateInputConnection(outAttrs)
            // For TEXTAREA the NO_ENTER_ACTION flag is cleared, which lets the IME's enter key
            // perform the editor action.
            outAttrs.imeOptions = outAttrs.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION.inv()
            inputConnection
        }
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        resetScroll()
    }

    private fun resetScroll() {
        // Only an empty editor is reset. Text that is present keeps its scroll position.
        if (length() > 0) {
            return
        }
        if (scrollY != 0) {
            // 内容为空时延迟将滚动位置复位到顶部
            postDelayed({
                scrollY = 0
            }, 200L)
        }
    }

    private fun removeHandles() {
        if (isEmbedded) {
            // The handle and cursor drawable getters need API 29. On older versions the handles
            // keep their default look.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textSelectHandle?.alpha = 0
                textSelectHandleLeft?.alpha = 0
                textSelectHandleRight?.alpha = 0
                textCursorDrawable?.alpha = 0
            }
        }
    }

    private fun showHandles() {
        if (isEmbedded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                textSelectHandle?.alpha = 255
                textSelectHandleLeft?.alpha = 255
                textSelectHandleRight?.alpha = 255
                textCursorDrawable?.alpha = 255
            }
        }
    }

    /**
     * The mark methods only set state. Just PRE_SHOW and SHOW have query methods.
     */
    fun markPreShow() {
        state = State.PRE_SHOW
    }

    fun markShow() {
        state = State.SHOW
    }

    fun markComplete() {
        state = State.COMPLETE
    }

    fun isPreShow(): Boolean {
        return state == State.PRE_SHOW
    }

    fun isShow(): Boolean {
        return state == State.SHOW
    }

    fun hasInputId(): Boolean {
        return inputId != -1L
    }

    override fun setVisibility(visibility: Int) {
        // 嵌入式输入框始终可见，由alpha控制其显隐
        if (isEmbedded) {
            super.setVisibility(VISIBLE)
        } else {
            super.setVisibility(visibility)
        }
    }

    private fun drawToCallback() {
        // The callback decides when to run the drawer and with which canvas. A null canvas paints
        // nothing.
        callback?.requestDraw { canvas ->
            canvas?.apply {
                // 按自身滚动偏移平移画布，清空后再绘制
                translate(-scrollX.toFloat(), -scrollY.toFloat())
                drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                // Calling the superclass draw skips this class's draw override, which for embedded
                // editors would call drawToCallback again.
                super@TextEditorEditText.draw(this)
            }
        }
    }
}
