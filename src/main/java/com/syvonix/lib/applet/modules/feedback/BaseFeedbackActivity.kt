/*
 * Feedback-flow screens add themselves to a shared list while they are alive, so any one of them
 * can close the whole flow at once. Each screen can also set a white status bar.
 */
package com.syvonix.lib.applet.modules.feedback

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * A screen of the feedback flow. The open ones are kept so that the flow closes as a whole.
 */
open class BaseFeedbackActivity : AppCompatActivity() {

    companion object {
        private val openActivities = mutableListOf<BaseFeedbackActivity>()

        /** Finishes every open feedback screen. */
        fun finishAll() {
            // The loop runs over a copy, because the list shrinks as finished screens reach
            // onDestroy.
            openActivities.toList().forEach { it.finish() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses must call super.onCreate and super.onDestroy, or the list will miss them or
        // keep them.
        openActivities += this
    }

    override fun onDestroy() {
        openActivities -= this
        super.onDestroy()
    }

    /** A white status bar with dark icons. */
    fun initStatusBar() {
        window.statusBarColor = Color.WHITE
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
