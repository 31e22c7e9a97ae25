// Stands in for the repackaged bottom-sheet library, which no registry serves: a dialog at the
// bottom of the window listing its menu items as plain text rows.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A list of rows at the bottom of the window; picking a row or leaving dismisses it.
 */
class BottomSheet private constructor(context: Context, style: Int) : Dialog(context, style) {

    /** Builds and shows a [BottomSheet]. */
    class Builder(private val context: Context, private val style: Int) {
        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setMenuItems(items: List<MenuItem>) = apply { this.items = items }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        fun show(): BottomSheet = BottomSheet(context, style).also { it.build(items, listener) }.apply { show() }
    }

    private var dismissEvent = DISMISS_EVENT_MANUAL

    private fun build(items: List<MenuItem>, listener: BottomSheetListener?) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { item ->
            list.addView(TextView(context).apply {
                text = item.title
                gravity = Gravity.CENTER
                setPadding(0, 40, 0, 40)
                setOnClickListener {
                    dismissEvent = DISMISS_EVENT_ITEM_SELECTED
                    listener?.onSheetItemSelected(this@BottomSheet, item, null)
                    dismiss()
                }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        setContentView(list)
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener { listener?.onSheetDismissed(this, null, dismissEvent) }
    }

    companion object {
        const val DISMISS_EVENT_MANUAL = 1
        const val DISMISS_EVENT_ITEM_SELECTED = 2
    }
}
