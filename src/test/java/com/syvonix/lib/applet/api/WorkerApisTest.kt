/*
 * Checks a worker's lifecycle. createWorker builds a web view that loads the source, and both its
 * callback and any queued messages wait until the page finishes loading. After that, messages go
 * to the worker as onWorkerMessage and come from it to the service tagged with workerId, until
 * terminateWorker removes the worker.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.api.worker.Worker
import com.syvonix.lib.applet.api.worker.WorkerManager
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkerApisTest {

    /**
     * Reads the worker's private getWebView by reflection; the worker is looked up by id in the
     * activity's WorkerManager.
     */
    private fun AppletRun.workerWebView(id: Long) = Worker::class.java.getDeclaredMethod("getWebView")
        .apply { isAccessible = true }.invoke(WorkerManager.getInstance(activity)[id]) as FinWebView

    @Test
    fun workerLoadsItsSourceAndPassesMessagesBothWaysUntilTerminated() {
        val run = AppletRun()
        // createWorker returns nothing at once; its ok callback arrives only after the page
        // finishes.
        assertNull(run.call("createWorker", """{"workerId":1,"source":"workers/w.js"}"""))
        val web = run.workerWebView(1)
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("src=\"workers/w.js\""))
        assertEquals("""{"errMsg":"postWorkerMessage:ok"}""", run.call("postWorkerMessage", """{"workerId":1,"n":1}"""))
        // A message posted before the load completes is queued, so nothing has been evaluated yet.
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // Finishing the load by hand releases both the pending createWorker callback and the
        // queued message.
        shadowOf(web).webViewClient.onPageFinished(web, "about:blank")
        run.idle()
        assertEquals("ServiceJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"createWorker:ok\"})", run.lastJs)
        assertEquals("javascript:window.WorkerBridge.subscribeHandler('onWorkerMessage', {\"n\":1})", shadowOf(web).lastEvaluatedJavascript)
        // A message the worker posts over its own bridge reaches the service with workerId added.
        web.callBridge("invoke", "postWorkerMessage", """{"done":true}""")
        run.idle()
        assertEquals("ServiceJSBridge.subscribeHandler('onWorkerMessage',{\"done\":true,\"workerId\":1},0)", run.lastJs)
        assertEquals("""{"errMsg":"terminateWorker:ok"}""", run.call("terminateWorker", """{"workerId":1}"""))
        assertEquals("""{"errMsg":"postWorkerMessage:fail worker not exist"}""", run.call("postWorkerMessage", """{"workerId":1}"""))
        // Without a source, createWorker fails as invalid.
        assertEquals("""{"errMsg":"createWorker:fail param invalid"}""", run.call("createWorker", """{"workerId":2}"""))
    }
}
