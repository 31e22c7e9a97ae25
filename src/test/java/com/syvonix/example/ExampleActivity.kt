/*
 * Builds a store config from the launching intent's extras and asks the library to start one
 * applet from it.
 */
package com.syvonix.example

import android.app.Activity
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinStoreConfig

/** The example host's activity: starts the applet [EXTRA_APP_ID] from the store at [EXTRA_API_SERVER]. */
class ExampleActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val storeConfig = FinStoreConfig().apply {
            storeName = "example"
            // Each missing extra falls back to a fixed default, and the app id falls back to
            // SampleApplet.APP_ID, so the activity also starts from a bare intent.
            apiServer = intent.getStringExtra(EXTRA_API_SERVER) ?: "http://127.0.0.1"
            sdkSecret = intent.getStringExtra(EXTRA_SDK_SECRET) ?: ""
        }
        FinAppClient.appletApiManager.startApplet(this, storeConfig, intent.getStringExtra(EXTRA_APP_ID) ?: SampleApplet.APP_ID)
    }

    companion object {
        const val EXTRA_API_SERVER = "apiServer"
        const val EXTRA_SDK_SECRET = "sdkSecret"
        const val EXTRA_APP_ID = "appId"
    }
}
