// Stand-in for the cross-platform UI host's activity binding, which it hands a plug-in attached to
// its activity: that activity, and the registration of activity-result listeners.
package bm

import android.app.Activity

interface ActivityBinding {

    val activity: Activity

    fun addActivityResultListener(listener: m_2.a_2)
}
