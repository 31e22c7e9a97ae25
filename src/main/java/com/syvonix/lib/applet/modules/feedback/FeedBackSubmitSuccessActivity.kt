/*
 * A feedback-flow screen shown after sending, whose only content is a text view with the success
 * message. Its start method passes the question type and the applet id.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.createIntent

/**
 * Tells the user that the feedback was sent.
 */
class FeedBackSubmitSuccessActivity : BaseFeedbackActivity() {

    companion object {
        private const val KEY_TYPE = "QUESTION_TYPE"
        private const val KEY_APP_ID = "fin_app_id"

        /**
         * The type and app id go to createIntent as key-value pairs under QUESTION_TYPE and
         * fin_app_id.
         */
        fun start(context: Context, type: String, appId: String) {
            context.startActivity(createIntent(context, FeedBackSubmitSuccessActivity::class.java, KEY_TYPE to type, KEY_APP_ID to appId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.fin_applet_fdbk_submit_success) })
        initStatusBar()
    }
}
