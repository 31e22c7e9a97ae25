/*
 * Checks how scope permission dialogs are built and answered. It covers a plugin API that shows
 * its own view, and hosts that customise the dialog's view or its title and description through
 * handler classes named in FinAppConfig. Because handlers are named by class, they report back
 * through the companion's shared changes list and allowButton. Each test reads the latest
 * Robolectric dialog, so the call must have shown its dialog before it is fetched.
 */
package com.syvonix.lib.applet.api

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status.ALLOW
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ScopeApiTest {

    /** A plugin's API that asks its own scopes in a view of its own. */
    class PluginApi(context: Context) : ScopeApi(context) {
        /**
         * An empty API list and a no-op invoke: the class only gives access to ScopeApi's
         * checkScope and dismiss.
         */
        override fun apis() = arrayOf<String>()
        override fun invoke(event: String, param: JSONObject, callback: ICallback) = Unit
    }

    /** The host's listener, named by class in the config. */
    class StatusChanges : IScopeStatusChangeHandler {
        /**
         * Records each change as appId, scope and status in one string so the test can compare the
         * whole list.
         */
        override fun onScopeStatusChange(context: Context, appId: String, scope: String, status: AppletScopeBean.Status) {
            changes += "$appId $scope $status"
        }
    }

    @Test
    fun pluginScopeDialogShowsTheViewAndSavesOnlyPluginScopes() {
        val run = AppletRun(FinAppConfig().apply { scopeStatusChangeHandlerClass = StatusChanges::class.java.name })
        val api = PluginApi(run.activity)
        val view = TextView(run.activity)
        // checkScope places the given view inside the dialog's content root, as the parent id
        // check shows, under the applet's name as title.
        api.checkScope(view)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(R.id.llContentRoot, (view.parent as View).id)
        assertEquals("Demo", dialog.findViewById<TextView>(R.id.finTvTitle).text.toString())
        // Both scopes are allowed, but only scope.plugin.pay is saved and reported to the
        // listener; scope.camera stays unset.
        api.dismiss(listOf(AppletScopeBean("scope.plugin.pay", ALLOW), AppletScopeBean("scope.camera", ALLOW)))
        assertFalse(dialog.isShowing)
        val scopes = AppletScopeManager(run.app, "app1")
        assertEquals(ALLOW, scopes.getScopeStatus("scope.plugin.pay"))
        assertNull(scopes.getScopeStatus("scope.camera"))
        assertEquals(listOf("app1 scope.plugin.pay ALLOW"), changes)
        // A second dismiss on the same api, after the dialog has closed, leaves scope.plugin.map
        // unset.
        api.dismiss(listOf(AppletScopeBean("scope.plugin.map", ALLOW)))
        assertNull(scopes.getScopeStatus("scope.plugin.map"))
    }

    /** A host's scope dialog: its own view, a button that allows, in place of the dialog's text and buttons. */
    class ScopeDialog : ScopeDialogCustomHandler() {
        /**
         * Labels the button with the appId and scope so the test can tell which request it
         * answers. The button goes into the companion because the handler is created from its
         * class name.
         */
        override fun onCustomView(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean) =
            Button(context).apply {
                text = "${finAppInfo.appId} ${scope.scope}"
                // allow() answers the dialog as if its allow button were pressed.
                setOnClickListener { allow() }
                allowButton = this
            }

        /**
         * Returning true here and from isHideButton hides the dialog's own text and buttons: the
         * test sees an empty message and a GONE positive button.
         */
        override fun isHideTitleAndDescription(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean) = true

        override fun isHideButton(context: Context, finAppInfo: FinAppInfo, scope: AppletScopeBean) = true
    }

    @Test
    fun hostScopeDialogHandlerShowsItsViewAndAnswers() {
        val run = AppletRun(FinAppConfig().apply { scopeDialogCustomHandlerClass = ScopeDialog::class.java.name })
        // A getPhoneNumber button event asks for scope.getPhoneNumber, which opens the dialog.
        run.call("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("app1 scope.getPhoneNumber", allowButton!!.text)
        assertEquals("", shadowOf(dialog).message.toString())
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        // Clicking the custom button allows the scope, and idle lets the answer reach the bridge.
        // With no host API handler configured, the event still fails after being allowed.
        allowButton!!.performClick()
        run.idle()
        assertFalse(dialog.isShowing)
        // Cuts the callback script down to its JSON argument: everything after the first comma,
        // minus the closing parenthesis.
        assertEquals("""{"errMsg":"buttonOpenTypeEvent:fail"}""", run.lastJs.substringAfter(",").removeSuffix(")"))
    }

    /** A host's title and description of the scope dialog. */
    class AuthInfos : IAuthInfoHandler {
        /**
         * Answers at once through the callback with a title and a description that includes the
         * appId.
         */
        override fun customizeAuthInfo(context: Context, appId: String, appInfo: FinAppInfo, callback: IAuthInfoHandler.IAuthInfoCallback) =
            callback.authInfoCallback(IAuthInfoHandler.AuthInfo("Phone number", "$appId signs you in with it"))
    }

    @Test
    fun hostAuthInfoGivesTheScopeDialogsText() {
        val run = AppletRun(FinAppConfig().apply { authInfoHandlerClass = AuthInfos::class.java.name })
        run.call("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""")
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Phone number", dialog.title.toString())
        assertEquals("app1 signs you in with it", dialog.message.toString())
    }

    companion object {
        val changes = mutableListOf<String>()
        var allowButton: Button? = null
    }
}
