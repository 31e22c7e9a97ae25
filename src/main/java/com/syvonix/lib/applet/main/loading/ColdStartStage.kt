/*
 * On a cold start, requests a favourite-state sync from the server right away. Running the
 * ColdStartTask and the cold_start report is posted to AppHandler's handler, so both happen after
 * onCreate returns.
 */
package com.syvonix.lib.applet.main.loading

import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.ColdStartTask
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.AppHandler

internal class ColdStartStage(activity: FinAppHomeActivity) : BaseLoadStage(activity) {

    override fun onCreate() {
        super.onCreate()
        // The more menu's favourite item reads the state this asks the server for.
        AppletFavoriteManager.instance.syncFavoriteState(activity.appContext)
        AppHandler.getHandler().post {
            ColdStartTask.from(activity).execute()
            eventManager.reportStart("cold_start", "")
        }
    }
}
