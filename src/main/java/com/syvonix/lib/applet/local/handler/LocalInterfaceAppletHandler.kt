package com.syvonix.lib.applet.local.handler

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchFrameworkInfo
import java.io.File

/**
 * Implemented by the host to serve applets without the applet server. The library creates it
 * from FinAppConfig.localInterfaceAppletHandlerClass through a no-arg constructor.
 */
interface LocalInterfaceAppletHandler {

    /**
     * Tells which applet the request asks for.
     */
    fun getAppletInfo(
        context: Context,
        request: IFinAppletRequest,
        callback: FinCallback<FetchAppletInfo>
    )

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

/** The applet a host handler serves, as the server would describe it. */
fun FetchAppletInfo.toFinStoreApp() = FinStoreApp(
    appId = appId,
    name = name,
    icon = icon,
    version = version,
    sequence = sequence,
    frameworkVersion = frameworkVersion,
    fileMd5 = fileMd5,
    packages = packages
)
