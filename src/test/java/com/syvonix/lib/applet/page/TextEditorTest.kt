/*
 * Checks text input editing driven through the page bridge. showKeyboard builds an EditText whose
 * edits reach the page as value changes. Simulated keyboard heights then move the page or the
 * textarea confirm bar. keyboard() dispatches a height and idles; a height of 0 means hidden,
 * which also ends the edit.
 */
package com.syvonix.lib.applet.page

import android.view.View
import android.widget.EditText
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TextEditorTest {

    private val run = AppletRun()
    private val page = run.activity.finAppletContainer.getCurrentPage()!!.pageCore

    private fun pageInvoke(event: String, params: String, callbackId: String = "k") {
        page.pageWebView.callBridge("invoke", event, params, callbackId)
        run.idle()
    }

    private fun pageJs(): String = shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty()

    private fun keyboard(height: Int) {
        page.keyboardHeightProvider.dispatchState(height, 1, height > 0)
        run.idle()
    }

    @Test
    fun inputShowsSendsValuesAndLiftsThePageAboveTheKeyboard() {
        // Without inputId and position the call fails.
        pageInvoke("showKeyboard", "{}")
        assertTrue(pageJs().contains("showKeyboard:fail"))
        // The input's bottom sits 60 px above the page's bottom, so a 300 px keyboard covers 240
        // px of it and the web view moves up by 240.
        val top = page.height - 100
        pageInvoke("showKeyboard", """{"inputId":1,"value":"a","position":{"left":10,"top":$top,"width":200,"height":40}}""")
        assertTrue(pageJs(), pageJs().contains("""invokeCallbackHandler(k,{"inputId":1})"""))
        val edit = page.textEditorManager.textEditorsLayout.getChildAt(0) as EditText
        assertEquals("a", edit.text.toString())
        // Each edit is sent with the new value and the cursor.
        edit.setText("ab")
        run.idle()
        assertTrue(pageJs(), pageJs().contains("""'onKeyboardValueChange',{"inputId":1,"value":"ab","cursor":"""))

        keyboard(300)
        assertEquals(-240f, page.pageWebView.translationY)
        keyboard(0)
        assertEquals(0f, page.pageWebView.translationY)
        assertTrue(pageJs(), pageJs().contains("""'onKeyboardComplete',{"inputId":1,"value":"ab"}"""))
    }

    @Test
    fun textareaConfirmBarSitsOnTheKeyboardAndItsDoneButtonEndsTheEdit() {
        pageInvoke("textarea_showKeyboard", """{"inputId":2,"position":{"top":0,"width":200,"height":80}}""")
        keyboard(300)
        val bar = page.confirmBarManager.getConfirmBar()
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar rides on the keyboard, moved up by its full 300 px height.
        assertEquals(-300f, bar.translationY)
        // Done hides the bar and completes the edit with the still empty value.
        bar.doneButton.performClick()
        run.idle()
        assertEquals(View.GONE, bar.visibility)
        assertTrue(pageJs(), pageJs().contains("""'onKeyboardComplete',{"inputId":2,"value":""}"""))
    }
}
