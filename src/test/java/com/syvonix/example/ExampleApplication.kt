/*
 * Sets the library's global configuration once at process start, naming ExampleHostApiHandler by
 * its class rather than passing an instance.
 */
package com.syvonix.example

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig

/** The example host's application: gives the library its configuration. */
class ExampleApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        FinAppClient.finAppConfig = FinAppConfig().apply { userId = "example-user"; hostApiHandlerClass = ExampleHostApiHandler::class.java.name }
    }
}
