// Stands in for the repackaged bottom-sheet library's listener, which no registry serves.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

/**
 * Told when a bottom sheet shows, when a row is picked and when it goes.
 */
interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, payload: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, payload: Any?)

    fun onSheetDismissed(bottomSheet: BottomSheet, payload: Any?, dismissEvent: Int)
}
