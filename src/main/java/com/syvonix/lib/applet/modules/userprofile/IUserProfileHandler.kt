/*
 * Declares the hook that loads a user profile for an applet and reports it through
 * UserProfileCallback, plus a factory that builds an implementation from a class name.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

interface IUserProfileHandler {

    interface UserProfileCallback {
        fun onSuccess(profile: JSONObject)
        fun onError(error: String)
    }

    fun getUserProfileWithAppletInfo(context: Context, finAppletInfo: FinAppInfo, finCallback: UserProfileCallback)

    companion object {

        private const val TAG = "IUserProfileHandler"

        fun getInstance(className: String?): IUserProfileHandler? {
            return try {
                if (className == null || className.isEmpty()) {
                    null
                } else {
                    // The class needs a public no-argument constructor and must implement this
                    // interface; a null or empty name gives null, and any failure, including a
                    // missing class or a wrong type, is logged and also gives null.
                    Class.forName(className).newInstance() as IUserProfileHandler
                }
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                null
            }
        }
    }
}
