/*
 * A contract for host-side actions the applet cannot perform itself, plus a reflective factory
 * that builds the host's implementation from a class name. Results come back through the
 * IpcRequest callback or, for launchApp and contact, as a boolean. The factory turns any
 * construction failure into null.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import com.syvonix.lib.applet.ipc.IpcRequest
import com.syvonix.lib.applet.modules.log.FLog

/**
 * The host's answers to the applet's calls that only the host can make: the open-type buttons'
 * phone number, avatar, app launch and contact, and the share. Named by class in
 * `FinAppConfig.hostApiHandlerClass`; each call gets what the applet's API hands on.
 */
interface IHostApiHandler {

    /**
     * The callback may be null, so an implementation has to check it before answering.
     */
    fun getPhoneNumber(callback: IpcRequest.Callback?)

    fun chooseAvatar(callback: IpcRequest.Callback?)

    /** True when the app was launched with [appParameter]. */
    fun launchApp(appParameter: String?): Boolean

    /** True when the contact was opened with [params], the button's params as JSON. */
    fun contact(params: String): Boolean

    /** Shares [params], the applet's info and share params as JSON, with its cover [bitmap]. */
    fun shareAppMessage(params: String, bitmap: Bitmap?, callback: IpcRequest.Callback)

    companion object {

        /** The handler of class [className], made with its no-arg constructor; null when none is named or it can't be made. */
        fun getInstance(className: String?): IHostApiHandler? = try {
            // A null name gives null without loading any class. A class that has no usable no-arg
            // constructor, or that does not implement this interface, throws here and ends in the
            // catch.
            className?.let { Class.forName(it).newInstance() as IHostApiHandler }
        } catch (e: Exception) {
            FLog.e("IHostApiHandler", "create IHostApiHandler fail", e)
            null
        }
    }
}
