/*
 * Exercises a page end to end: navigation, subpackage loading, image loading into data URIs, page
 * show and hide logs, toasts and loading, unload prompts, service publishes and keyboard height
 * delivery. Calls arrive three ways: container.dispatchEvent, the page web view's bridge through
 * pageInvoke, and run.call from the service side. Answers are read from the page web view's last
 * evaluated script or from run.lastJs. Pages load asynchronously, so waitForPage idles until one
 * loads or an error layout shows. finishLoading marks the load finished by hand before a later
 * back step.
 */
package com.syvonix.lib.applet.page

import android.app.AlertDialog
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.api.callBridge
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.rest.model.Package
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageTest {

    private val run = AppletRun()
    private val container = run.activity.finAppletContainer
    private val source = File(container.appConfig.getMiniAppSourcePath(run.app))
    /**
     * A getter rather than a stored value, so it always reads the current page after navigation
     * changes the stack.
     */
    private val page get() = container.getCurrentPage()!!.pageCore

    private fun navigateTo(url: String) {
        container.dispatchEvent("navigateTo", """{"url":"$url"}""", false, null)
        waitForPage()
    }

    /** The package manager looks the packages up off the main thread. */
    private fun waitForPage() {
        // At most 100 rounds, 20 ms apart. It returns as soon as a URL was loaded or the error or
        // HTML layout is shown, and otherwise gives up without failing.
        repeat(100) {
            run.idle()
            if (shadowOf(page.pageWebView).lastLoadedUrl != null || page.errorView.isShown || page.htmlWebLayout.isShown) return
            Thread.sleep(20)
        }
    }

    /** Plays the page's JS calling [event] through the page's bridge, by its [method]. */
    private fun pageInvoke(event: String, params: String, callbackId: String, method: String = "invoke") {
        page.pageWebView.callBridge(method, event, params, callbackId)
    }

    /**
     * JSON answers escape slashes as \/; undoing that lets paths be matched as written.
     */
    private fun pageJs(): String = shadowOf(page.pageWebView).lastEvaluatedJavascript.orEmpty().replace("\\/", "/")

    private fun finishLoading() {
        // The shadow web view doesn't report its own load, so onPageFinished is called here with
        // the last loaded URL before any back navigation.
        shadowOf(page.pageWebView).webViewClient.onPageFinished(page.pageWebView, shadowOf(page.pageWebView).lastLoadedUrl)
        run.idle()
    }

    @Test
    fun subpackagePageRunsItsPackageScriptsInTheServiceThenLoads() {
        File(source, "sub/a.appservice.js").apply { parentFile!!.mkdirs() }.writeText("var subA = 1;")
        run.activity.mFinAppInfo.packages = listOf(
            Package("__APP__", pages = listOf("pages/index/index.html")),
            Package("sub", "sub", listOf("sub/a.html", "sub/a.appservice.js"))
        )
        // Both packages are already unzipped in the source folder.
        run.activity.mFinAppInfo.packages.forEach {
            // Each package gets an empty file at its name in the source folder and at its package
            // file path, so both already count as present.
            File(source, StorageUtil.getPackageFileName(it)).createNewFile()
            StorageUtil.getPackageFile(run.app, run.activity.mFinAppInfo, it).apply { parentFile!!.mkdirs() }.createNewFile()
        }
        navigateTo("/sub/a")
        // The engine's last script is the subpackage's service script, so it ran before the page
        // loaded.
        assertEquals("var subA = 1;", run.lastJs)
        assertTrue(page.isAppServiceLoaded)
        assertTrue(shadowOf(page.pageWebView).lastLoadedUrl.endsWith("page-frame.html?path=sub/a.html"))

        finishLoading()
        // A path that no package lists shows the HTML layout and clears isAppServiceLoaded.
        navigateTo("/sub/missing")
        assertEquals(View.VISIBLE, page.htmlWebLayout.visibility)
        assertFalse(page.isAppServiceLoaded)
    }

    @Test
    fun loadImageAnswersWithADataUriForPackageFinfileAndHttpPathsButNotOutsideTheSource() {
        File(source, "img/a.png").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3))
        val usr = AbsAppletDirProvider.convertFinFilePath(run.app, container.appConfig, "finfile://usr/u.png")
        File(usr).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(4, 5))
        // This file sits beside the source folder, so ../secret.png from the page points outside
        // it.
        File(source.parentFile, "secret.png").writeBytes(byteArrayOf(9))
        // Port 0 picks a free port; the handler answers with the single byte 7.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/n.png") { it.sendResponseHeaders(200, 1); it.responseBody.use { out -> out.write(7) } }
            start()
        }
        try {
            fun data(bytes: ByteArray) = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            pageInvoke("loadImage", """{"src":"/img/a.png"}""", "c1")
            run.idle()
            assertTrue(pageJs(), pageJs().contains("subscribeHandler('c1',") && pageJs().contains(data(byteArrayOf(1, 2, 3))))
            pageInvoke("loadImage", """{"src":"finfile://usr/u.png"}""", "c2")
            run.idle()
            assertTrue(pageJs().contains(data(byteArrayOf(4, 5))))
            pageInvoke("loadImage", """{"src":"../secret.png"}""", "c3")
            run.idle()
            // The path outside the source still gets an answer on c3, but its data URI holds null
            // in place of bytes.
            assertTrue(pageJs().contains("'c3'") && pageJs().contains("data:image/png;base64,null"))
            pageInvoke("loadImage", """{"src":"http://127.0.0.1:${server.address.port}/n.png"}""", "c4")
            // The HTTP load answers asynchronously, so this polls up to 100 times for c4.
            for (i in 0 until 100) {
                run.idle()
                if (pageJs().contains("'c4'")) break
                Thread.sleep(20)
            }
            assertTrue(pageJs(), pageJs().contains(data(byteArrayOf(7))))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun pageShowAndHideAreRecordedWithReferrerAndCloseType() {
        navigateTo("/pages/index/index?x=1")
        val logs = ShadowLog.getLogsForTag("EventRecorder").map { it.msg }
        // single() also checks that exactly one page_hide was logged for the one navigation.
        val hide = logs.single { it.startsWith("page_hide") }
        assertTrue(hide, hide.contains("pagePath=pages/index/index.html") && hide.contains("close_type=navigateTo"))
        val show = logs.last { it.startsWith("page_show") }
        assertTrue(show, show.contains("pagePath=pages/index/index.html?x=1") && show.contains("referrer_path=pages/index/index.html"))
    }

    @Test
    fun toastShowsIconsHidesAfterItsDurationAndLoadingHidesOnlyForItsKind() {
        val toast = page.toastView
        // With mask true the toast takes touches, which the dispatch below must report as handled.
        toast.show(false, """{"title":"Saved","icon":"success","duration":1500,"mask":true}""")
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals(View.VISIBLE, toast.findViewById<View>(com.syvonix.lib.applet.R.id.toast_image).visibility)
        assertTrue(toast.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1f, 1f, 0)))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(View.GONE, toast.visibility)

        toast.show(true, """{"title":"Wait"}""")
        assertTrue(toast.isLoading)
        // hideToast leaves a loading toast showing; only hideLoading hides it.
        toast.hide("hideToast", """{"noConflict":true}""")
        assertEquals(View.VISIBLE, toast.visibility)
        toast.hide("hideLoading", """{"noConflict":true}""")
        assertEquals(View.GONE, toast.visibility)
    }

    @Test
    fun routeEventsFromThePageAndTheServiceMoveTheStackAndAnswerTheirCaller() {
        File(source, "pages/b/b.html").apply { parentFile!!.mkdirs() }.writeText("")
        val first = page
        // webInvoke passes the id 7 into invokeCallbackHandler unquoted. The answer goes to the
        // first page's web view, read through first because page now points at b.
        pageInvoke("navigateTo", """{"url":"/pages/b/b"}""", "7", "webInvoke")
        run.idle()
        assertEquals("""FinChatJSBridge.invokeCallbackHandler(7,{"errMsg":"navigateTo:ok"})""", shadowOf(first.pageWebView).lastEvaluatedJavascript)
        assertEquals("pages/b/b.html", container.getCurrentPage()!!.url)
        waitForPage()
        finishLoading()
        // navigateBack from the service pops b, leaving first current and one page in the
        // container.
        assertEquals("""{"errMsg":"navigateBack:ok"}""", run.call("navigateBack"))
        assertEquals(first, page)
        assertEquals(1, container.pageContainer.childCount)
    }

    @Test
    fun thePageShownAgainByNavigateBackOpensAsNavigateBack() {
        navigateTo("/pages/index/index?x=1")
        finishLoading()
        var back = false
        // The listener is added while the x=1 page is current; back turning true shows that
        // navigateBack notified it.
        page.addListener(object : PageNavigationListener {
            override fun onNavigateBack() {
                back = true
            }
        })
        run.call("navigateBack")
        assertEquals("navigateBack", page.openType)
        assertTrue(back)
        val hide = ShadowLog.getLogsForTag("EventRecorder").map { it.msg }.last { it.startsWith("page_hide") }
        assertTrue(hide, hide.contains("pagePath=pages/index/index.html?x=1") && hide.contains("close_type=navigateBack"))
    }

    @Test
    fun backFromAPageWithAnUnloadMessageAsksAndStaysWhenCancelled() {
        navigateTo("/pages/index/index?x=1")
        finishLoading()
        run.call("enableAlertBeforeUnload", """{"webviewId":${page.pageCoreId},"message":"Leave?"}""")
        fun back(button: Int): String {
            run.call("navigateBack")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Leave?", shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            run.idle()
            // Returns the JSON argument of the service's last callback: the text after the first
            // comma, less the closing parenthesis.
            return run.lastJs.substringAfter(",").removeSuffix(")")
        }
        // Cancel answers fail cancel and keeps both pages; confirming pops one.
        assertEquals("""{"errMsg":"navigateBack:fail cancel"}""", back(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(2, container.pageContainer.childCount)
        assertEquals("""{"errMsg":"navigateBack:ok"}""", back(AlertDialog.BUTTON_POSITIVE))
        assertEquals(1, container.pageContainer.childCount)
    }

    @Test
    fun whatTheServicePublishesToAViewIdRunsInThatPage() {
        // No page has view id 999, so nothing is evaluated and pageJs stays empty.
        run.engine.publish("onDataChange", """{"n":1}""", "[999]")
        run.idle()
        assertEquals("", pageJs())
        run.engine.publish("onDataChange", """{"n":1}""", "[${page.pageCoreId}]")
        run.idle()
        assertEquals("""FinChatJSBridge.subscribeHandler('onDataChange',{"n":1})""", pageJs())
    }

    @Test
    fun showToastFromTheServiceShowsThePageToastWithItsTitleForItsDuration() {
        assertEquals("""{"errMsg":"showToast:ok"}""", run.call("showToast", """{"title":"Sent","icon":"none","duration":800}"""))
        assertEquals(View.VISIBLE, page.toastView.visibility)
        assertEquals("Sent", page.toastView.findViewById<TextView>(com.syvonix.lib.applet.R.id.toast_text).text.toString())
        // The toast hides once its 800 ms duration has passed.
        run.idleFor(800)
        assertEquals(View.GONE, page.toastView.visibility)
    }

    @Test
    fun aDismissedWidgetDialogHidesThePageLoading() {
        run.call("showLoading", """{"title":"Wait"}""")
        assertTrue(page.toastView.isLoading && page.toastView.visibility == View.VISIBLE)
        var dismissed = false
        // Dismissing with a null result hides the loading toast and runs the given callback.
        com.syvonix.lib.applet.main.DialogDismissCallback(container.getCurrentPage()!!) { dismissed = true }.onResult(null, false)
        assertEquals(View.GONE, page.toastView.visibility)
        assertTrue(dismissed)
    }

    @Test
    fun keyboardHeightsInABurstReachTheObserverAsTheLastOne() {
        val shown = mutableListOf<Int>()
        object : com.syvonix.lib.applet.utils.keyboard.KeyboardHeightObserver() {
            override fun onKeyboardShown(height: Int) {
                shown += height
            }
        }.attach(page.keyboardHeightProvider)
        page.keyboardHeightProvider.dispatchState(300, 1, true)
        // Two heights in a row: after 50 ms the observer has seen only the later 420.
        page.keyboardHeightProvider.dispatchState(420, 1, true)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(listOf(420), shown)
    }
}
