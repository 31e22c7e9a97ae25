package com.syvonix.lib.applet.api

import android.content.Context
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.ALLOW
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScopeApiTest {

    /** A plugin's API that asks its own scopes in a view of its own. */
    class PluginApi(context: Context) : ScopeApi(context) {
        override fun apis() = arrayOf<String>()
        override fun invoke(event: String, param: JSONObject, callback: ICallback) = Unit
    }

    /** The host's listener, named by class in the config. */
    class StatusChanges : IScopeStatusChangeHandler {
        override fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status) {
            changes += "$appId $scope $status"
        }
    }

    @Test
    fun pluginScopeDialogShowsTheViewAndSavesOnlyPluginScopes() {
        val run = AppletRun(FinAppConfig().apply { scopeStatusChangeHandlerClass = StatusChanges::class.java.name })
        val api = PluginApi(run.activity)
        val view = TextView(run.activity)
        api.checkScope(view)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(R.id.llContentRoot, (view.parent as View).id)
        assertEquals("Demo", dialog.findViewById<TextView>(R.id.finTvTitle).text.toString())
        api.dismiss(listOf(AppletScopeBean("scope.plugin.pay", ALLOW), AppletScopeBean("scope.camera", ALLOW)))
        assertFalse(dialog.isShowing)
        val scopes = AppletScopeManager(run.app, "app1")
        assertEquals(ALLOW, scopes.getScopeStatus("scope.plugin.pay"))
        assertNull(scopes.getScopeStatus("scope.camera"))
        assertEquals(listOf("app1 scope.plugin.pay ALLOW"), changes)
        api.dismiss(listOf(AppletScopeBean("scope.plugin.map", ALLOW)))
        assertNull(scopes.getScopeStatus("scope.plugin.map"))
    }

    companion object {
        val changes = mutableListOf<String>()
    }
}
