/*
 * A feedback-flow screen whose only content is a text view with the hint on combining screenshots.
 * It is opened through start, which takes the applet's id.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.createIntent

/**
 * Explains how to combine several screenshots into one image for a complaint.
 */
class FeedBackCombineHintActivity : BaseFeedbackActivity() {

    companion object {
        private const val KEY_APP_ID = "fin_app_id"

        fun start(context: Context, appId: String) {
            context.startActivity(createIntent(context, FeedBackCombineHintActivity::class.java, KEY_APP_ID to appId))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base onCreate, called above, has already registered this screen for finishAll.
        setContentView(TextView(this).apply { setText(R.string.fin_applet_fdbk_combine_hint_content) })
        initStatusBar()
    }
}
