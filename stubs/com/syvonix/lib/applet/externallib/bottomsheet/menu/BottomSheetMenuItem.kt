// Stands in for the repackaged bottom-sheet library's menu item, which no registry serves: a
// plain MenuItem holding its id, title and icon.
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.ActionProvider
import android.view.ContextMenu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View

/**
 * One row of a bottom sheet.
 */
class BottomSheetMenuItem(
    private val context: Context,
    private val id: Int,
    private var title: CharSequence?,
    private var icon: Drawable?
) : MenuItem {
    private var intent: Intent? = null
    private var enabled = true
    private var visible = true

    override fun getItemId() = id
    override fun getGroupId() = 0
    override fun getOrder() = 0
    override fun setTitle(title: CharSequence?) = apply { this.title = title }
    override fun setTitle(title: Int) = apply { this.title = context.getString(title) }
    override fun getTitle() = title
    override fun setTitleCondensed(title: CharSequence?) = this
    override fun getTitleCondensed() = title
    override fun setIcon(icon: Drawable?) = apply { this.icon = icon }
    override fun setIcon(iconRes: Int) = apply { icon = context.getDrawable(iconRes) }
    override fun getIcon() = icon
    override fun setIntent(intent: Intent?) = apply { this.intent = intent }
    override fun getIntent() = intent
    override fun setShortcut(numericChar: Char, alphaChar: Char) = this
    override fun setNumericShortcut(numericChar: Char) = this
    override fun getNumericShortcut() = '\u0000'
    override fun setAlphabeticShortcut(alphaChar: Char) = this
    override fun getAlphabeticShortcut() = '\u0000'
    override fun setCheckable(checkable: Boolean) = this
    override fun isCheckable() = false
    override fun setChecked(checked: Boolean) = this
    override fun isChecked() = false
    override fun setVisible(visible: Boolean) = apply { this.visible = visible }
    override fun isVisible() = visible
    override fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
    override fun isEnabled() = enabled
    override fun hasSubMenu() = false
    override fun getSubMenu(): SubMenu? = null
    override fun setOnMenuItemClickListener(menuItemClickListener: MenuItem.OnMenuItemClickListener?) = this
    override fun getMenuInfo(): ContextMenu.ContextMenuInfo? = null
    override fun setShowAsAction(actionEnum: Int) {}
    override fun setShowAsActionFlags(actionEnum: Int) = this
    override fun setActionView(view: View?) = this
    override fun setActionView(resId: Int) = this
    override fun getActionView(): View? = null
    override fun setActionProvider(actionProvider: ActionProvider?) = this
    override fun getActionProvider(): ActionProvider? = null
    override fun expandActionView() = false
    override fun collapseActionView() = false
    override fun isActionViewExpanded() = false
    override fun setOnActionExpandListener(listener: MenuItem.OnActionExpandListener?) = this
}
