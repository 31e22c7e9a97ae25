package com.syvonix.lib.applet.local.handler

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import java.io.File

/**
 * Implemented by the host to serve applets without the applet server. The library creates it
 * from FinAppConfig.localInterfaceAppletHandlerClass through a no-arg constructor.
 */
interface LocalInterfaceAppletHandler {

    /**
     * Tells which framework the applet of request needs.
     */
    fun getFrameworkInfo(
        context: Context,
        request: IFinAppletRequest,
        callback: FinCallback<FetchFrameworkInfo>
    )

    /**
     * Writes the framework zip of frameworkInfo to frameworkFile, then calls onSuccess with the
     * zip's password, or null when the zip uses the default one.
     */
    fun downloadFramework(
        context: Context,
        request: IFinAppletRequest,
        frameworkInfo: FetchFrameworkInfo,
        frameworkFile: File,
        callback: FinCallback<String>
    )
}
