/*
 * Answers checkIsOpenAccessibility with {"open": bool}, always through onSuccess. It reads the
 * system AccessibilityManager on each call and keeps no state between calls.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {

    companion object {
        private const val CHECK_IS_OPEN_ACCESSIBILITY = "checkIsOpenAccessibility"
    }

    override fun apis(): Array<String> {
        return arrayOf(CHECK_IS_OPEN_ACCESSIBILITY)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Other event names are ignored without calling the callback.
        when (event) {
            CHECK_IS_OPEN_ACCESSIBILITY -> checkAccessibility(callback)
        }
    }

    private fun checkAccessibility(callback: ICallback) {
        val manager = (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
        val isOpenAccessibility = manager?.isEnabled ?: false
        val isOpenExploreByTouch = manager?.isTouchExplorationEnabled ?: false
        // open is true only when accessibility and touch exploration are both on and at least one
        // spoken-feedback service is enabled. A missing AccessibilityManager makes every part
        // false.
        val res = isOpenAccessibility && isOpenExploreByTouch && !manager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isNullOrEmpty()
        val resJo = JSONObject().put("open", res)
        FLog.d("InnerApi", "checkIsOpenAccessibility res : $resJo")
        callback.onSuccess(resJo)
    }

}
