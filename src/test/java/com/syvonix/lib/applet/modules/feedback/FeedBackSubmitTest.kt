/*
 * Runs the feedback screen end to end against a StubAppletServer. A report needs consent, text and
 * an evidence image. A suggestion needs enough text and can be retried after a refused submission.
 * A crash report can attach its logs as a zip. open points the applet's API server at the stub,
 * then builds the activity from the intent the applet started, so the real form, upload and submit
 * path runs. Uploads and submits finish off the main looper, so waitFor alternates looper time
 * with real sleeps until a condition holds.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import appletserver.StubAppletServer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.AppletRun
import com.syvonix.lib.applet.modules.log.FLog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import com.syvonix.lib.applet.utils.AppContextProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class FeedBackSubmitTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own started stub, and tearDown
     * stops it.
     */
    private val server = StubAppletServer().start()

    @After
    fun tearDown() = server.stop()

    /** Opens the feedback screen of [type]; a suggestion from the applet's feedback button. */
    private fun open(type: String, subType: String = ""): Pair<AppletRun, FeedBackSubmitActivity> {
        val run = AppletRun()
        run.activity.mFinAppInfo.finStoreConfig.apiServer = server.url
        // proSuggestion is opened through the applet's button event with method feedback; other
        // types use the static starter.
        if (type == "proSuggestion") {
            run.call("buttonOpenTypeEvent", """{"method":"feedback"}""")
        } else {
            FeedBackSubmitActivity.startActivity(run.activity, type, "app1", subType)
        }
        // Both paths only record an intent on the shadow, so the activity is built from that
        // intent by hand.
        val intent = shadowOf(run.activity).nextStartedActivity
        return run to Robolectric.buildActivity(FeedBackSubmitActivity::class.java, intent).setup().get()
    }

    /**
     * Runs up to 200 rounds of 20 ms looper time plus a 20 ms sleep, about 8 s in all. It returns
     * early once check holds and returns quietly if check never holds, so the caller's assertion
     * reports the failure.
     */
    private fun AppletRun.waitFor(check: () -> Boolean) {
        repeat(200) {
            idleFor(20)
            if (check()) return
            Thread.sleep(20)
        }
    }

    /**
     * The toast carries its own layout, so its text is read from that layout's text view.
     */
    private fun toast() = (ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.toast_text)).text.toString()

    @Test
    fun complaintNeedsConsentTextAndAnUploadedImageThenIsSent() {
        val (run, activity) = open("complaint", "FRAUD")
        val submit = activity.findViewById<TextView>(R.id.btnSubmit)
        // Submit stays disabled until the consent box is ticked. After that, each missing item is
        // reported by a toast instead.
        assertFalse(submit.isEnabled)
        activity.findViewById<CheckBox>(R.id.cb_allow).isChecked = true
        assertTrue(submit.isEnabled)
        submit.performClick()
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_content_hint), toast())
        activity.findViewById<EditText>(R.id.et_content).setText("It asks for my bank password")
        run.idleFor(600)
        submit.performClick()
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_need_evidence_img), toast())

        val grid = activity.findViewById<RecyclerView>(R.id.rv_question_imgs)
        // The grid is measured and laid out by hand so that a view holder exists at position 0.
        grid.measure(0, 0); grid.layout(0, 0, 900, 600)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.iv_image).performClick()
        // Choosing the dialog's first item leads to the GET_CONTENT picker.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 0, 0)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val uri = Uri.parse("content://album/1")
        // The content URI yields three bytes to upload. The count label reads "1/4" once the
        // picked image is in.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        run.waitFor { activity.findViewById<TextView>(R.id.tv_img_count).text == "1/4" }
        assertEquals("1/4", activity.findViewById<TextView>(R.id.tv_img_count).text)

        run.idleFor(600)
        submit.performClick()
        // A successful submit finishes the activity. The feedback's images field holds the stored
        // net-disk file name, and the FRAUD subtype is sent as fraud.
        run.waitFor { activity.isFinishing }
        val sent = server.feedbacks.single()
        assertEquals("fraud", sent.get("subType").asString)
        assertEquals(server.netDisk.keys.single().substringAfterLast("/"), sent.get("images").asString)
        // Drains the queue of started activities until it returns null, looking for the success
        // screen.
        val started = generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }
        assertTrue(FeedBackSubmitSuccessActivity::class.java.name in started)
    }

    @Test
    fun refusedSuggestionShowsTheErrorAndCanBeRetried() {
        val (run, activity) = open("proSuggestion")
        val submit = activity.findViewById<TextView>(R.id.btnSubmit)
        activity.findViewById<EditText>(R.id.et_content).setText("short")
        submit.performClick()
        assertEquals(activity.getString(R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words), toast())
        activity.findViewById<EditText>(R.id.et_content).setText("Please add a dark theme")
        // While feedbackDown is set, the stub refuses and the screen shows the service-exception
        // toast. The form stays usable, so clearing the flag and clicking again stores exactly one
        // feedback.
        server.feedbackDown = true
        run.idleFor(600)
        submit.performClick()
        run.waitFor { ShadowToast.getLatestToast()?.let { toast() } == activity.getString(R.string.fin_applet_service_exception_message) }
        assertEquals(activity.getString(R.string.fin_applet_service_exception_message), toast())
        server.feedbackDown = false
        run.idleFor(600)
        submit.performClick()
        run.waitFor { server.feedbacks.isNotEmpty() }
        assertEquals("Please add a dark theme", server.feedbacks.single().get("content").asString)
    }

    @Test
    fun checkedLogsAreZippedUploadedAndNamedInTheFeedback() {
        // FLog.isEnableLog is shared, so it is set only for this test and reset in finally. The
        // log file is written before open so that it exists when the screen opens.
        FLog.isEnableLog = true
        try {
            val logs = File(AppContextProvider.getGlobalAppContext()!!.filesDir, "fin_applet_log/app1").apply { mkdirs() }
            File(logs, "today.log").writeText("service crashed")
            val (run, activity) = open("dysfunction", "CRASH")
            activity.findViewById<CheckBox>(R.id.cb_log).apply { assertEquals(android.view.View.VISIBLE, visibility) }.isChecked = true
            activity.findViewById<EditText>(R.id.et_content).setText("It crashes when I open it")
            activity.findViewById<TextView>(R.id.btnSubmit).performClick()
            run.waitFor { server.feedbacks.isNotEmpty() }
            // The only net-disk entry is the zip. Its file name goes into logPath, and its first
            // entry is today.log.
            val zip = server.netDisk.entries.single()
            assertEquals(zip.key.substringAfterLast("/"), server.feedbacks.single().get("logPath").asString)
            assertEquals("crash", server.feedbacks.single().get("subType").asString)
            ZipInputStream(zip.value.inputStream()).use { assertEquals("today.log", it.nextEntry!!.name) }
        } finally {
            FLog.isEnableLog = false
        }
    }
}
