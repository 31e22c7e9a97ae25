/*
 * Fills a MoreMenu with the applet's default items and holds the actions they run. Each item's
 * lambda captures the activity and, where needed, a handler or the favourites manager looked up
 * while the menu is built. State such as whether the applet is a favourite is therefore read once
 * per addDefaultItems call. Forwarding goes to the applet's service, feedback to the server that
 * invokeAidlServerApi hands over, and adding to the desktop to the launcher through
 * ShortcutManagerCompat.
 */
package com.syvonix.lib.applet.page.view.moremenu

import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.shortcut.hint.ShortcutHintDialog
import com.syvonix.lib.applet.sdk.api.AboutAppletHandler
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import org.json.JSONObject

/**
 * The default more menu's items and their actions; forwarding the applet and its feedback page
 * are also started by other parts of the applet.
 */
object MoreMenuHelper {

    /** Asks the applet's service for what to forward, telling it where the forward came [from]. */
    fun invokeForwardMenuAction(activity: FinAppHomeActivity, from: String) {
        // Example: a from of "menu" sends the handler the data {"from":"menu"}, together with the
        // container's current page id.
        activity.subscribeHandler("onShareAppMessage", JSONObject().put("from", from).toString(), activity.finAppletContainer.pageId, null)
    }

    /** Opens the feedback page through [open], given the applet's id. */
    fun goToFeedbackPage(activity: FinAppHomeActivity, open: (String) -> Unit) {
        // Only the applet id is passed; what open does with it is up to the caller, here the
        // server's feedback call.
        open(activity.appId)
    }

    /**
     * Puts the default menu's items in [menu]: forward, feedback, favourite once its state for
     * this user is known, add to desktop, and about and settings where the host names a handler.
     */
    fun addDefaultItems(activity: FinAppHomeActivity, menu: MoreMenu) {
        val appContext = activity.appContext
        val config = appContext.finAppConfig
        // Cleared first so that calling this again rebuilds the list instead of appending a second
        // set.
        menu.clearItems()
        menu.addItem(R.drawable.fin_applet_more_menu_forward, activity.getString(R.string.fin_applet_more_menu_forward)) {
            invokeForwardMenuAction(activity, "menu")
        }
        menu.addItem(R.drawable.fin_applet_more_menu_feedback, activity.getString(R.string.fin_applet_more_menu_feedback)) {
            // The feedback page opens only once invokeAidlServerApi hands over the server;
            // goToFeedbackPage just passes the app id on to it.
            activity.invokeAidlServerApi("feedback") { server -> goToFeedbackPage(activity) { server.feedback(it) } }
        }
        val favorites = AppletFavoriteManager.instance
        // isFavorite gives a nullable answer: true shows remove, false shows add, and null leaves
        // out the favourite item entirely. The answer is read now, so the label stays as it is
        // until the items are rebuilt.
        when (favorites.isFavorite(config.userId, activity.appId)) {
            true -> menu.addItem(R.drawable.fin_applet_more_menu_remove_favorite, activity.getString(R.string.fin_applet_more_menu_remove_favorite)) {
                favorites.removeFavorite(appContext, {}, {})
            }
            false -> menu.addItem(R.drawable.fin_applet_more_menu_favorite, activity.getString(R.string.fin_applet_more_menu_favorite)) {
                favorites.addFavorite(appContext, {}, {})
            }
            null -> Unit
        }
        menu.addItem(R.drawable.fin_applet_more_menu_desktop, activity.getString(R.string.fin_applet_more_menu_desktop)) {
            addToDesktop(activity)
        }
        // Only a host that configures an about handler class gets this item.
        AboutAppletHandler.getInstance(config.aboutAppletHandlerClass)?.let { handler ->
            menu.addItem(R.drawable.fin_applet_more_menu_about, activity.getString(R.string.fin_applet_more_menu_about)) {
                handler.goToAboutPage(activity, activity.mFinAppInfo)
            }
        }
        // These early returns skip only the settings item because it is added last; anything added
        // below them would be lost whenever the applet's info or the settings handler is missing.
        val applet = activity.finAppletContainer.loader.getDataStore().getApplet(activity.appId) ?: return
        val settings = IScopeSettingHandler.getInstance(config.scopeSettingHandlerClass) ?: return
        if (settings.customizeSettingPageOnAppletInfo(applet)) {
            menu.addItem(R.drawable.fin_applet_more_menu_setting, activity.getString(R.string.fin_applet_more_menu_setting)) {
                settings.openCustomizeSettingPage(activity, applet)
            }
        }
    }

    /**
     * Pins a launcher shortcut that starts this applet from its store; where the launcher can't
     * pin one, the hint tells the user how to allow it.
     */
    private fun addToDesktop(activity: FinAppHomeActivity) {
        val info = activity.mFinAppInfo
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) {
            // Returning the Unit from show() ends the call here, so no shortcut is requested on
            // launchers that can't pin one.
            return ShortcutHintDialog(activity, info).show()
        }
        // The launch info stored in the shortcut carries only the app id and the store config,
        // serialised to JSON with gSon.
        val start = FinAppInfo().apply {
            appId = info.appId
            finStoreConfig = info.finStoreConfig
        }
        // ACTION_VIEW is set because a shortcut's intent must have an action.
        val intent = Intent(activity, FinAppHomeActivity::class.java)
            .setAction(Intent.ACTION_VIEW)
            .putExtra(FinAppHomeActivity.EXTRA_APP_INFO, gSon.toJson(start))
        // The app id doubles as the shortcut id, so pinning the same applet again reuses that id;
        // the label falls back to the id when the title is null.
        val shortcut = ShortcutInfoCompat.Builder(activity, info.appId)
            .setShortLabel(info.appTitle ?: info.appId)
            .setIntent(intent)
            .build()
        // With a null callback, no result of the pin request comes back here.
        ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
    }
}
