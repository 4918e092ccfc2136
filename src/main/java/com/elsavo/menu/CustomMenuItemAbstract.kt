package com.elsavo.menu

import android.view.View

/**
 * State shared by the menu entries: title, icon, tint, id and the place of the entry in the menu
 * (top or bottom item), which render uses to pick rounded backgrounds.
 */
abstract class CustomMenuItemAbstract : CustomMenuItemInterface {

    private var title: String = ""
    private var icon: Int = -1
    private var iconTintColor: Int = -1
    private var topItem: Boolean = false
    private var bottomItem: Boolean = false

    private var itemId: Int = -1
    private var clickable: Boolean = true
    override val id: Int
        get() = itemId
    override val type: Int = TYPE_ITEM
    override val isClickable: Boolean
        get() = clickable
    override var minWidth: Int = -1
    override var forceLightTheme: Boolean = false
    override var forceDarkTheme: Boolean = false
    private var renderedView: View? = null
    override val view: View
        get() = renderedView!!

    fun setTitle(title: String) {
        this.title = title
    }

    fun getTitle(): String = title

    fun setIcon(iconId: Int) {
        this.icon = iconId
    }

    fun getIcon(): Int = icon

    fun setIconTintColor(colorResourceId: Int) {
        this.iconTintColor = colorResourceId
    }

    fun getIconTintColor(): Int = iconTintColor

    fun isTopItem(): Boolean = topItem

    fun isBottomItem(): Boolean = bottomItem

    /**
     * Set by the popup before render, from the item's position among the entries.
     */
    fun setPosition(isTop: Boolean, isBottom: Boolean) {
        this.topItem = isTop
        this.bottomItem = isBottom
    }

    override fun setId(id: Int): CustomMenuItemInterface {
        this.itemId = id
        return this
    }

    override fun setClickable(clickable: Boolean): CustomMenuItemInterface {
        this.clickable = clickable
        return this
    }

    /**
     * Renders the entry and keeps the view for the view property.
     */
    fun renderView(context: android.content.Context): View {
        val v = render(context)
        renderedView = v
        return v
    }

    companion object {
        const val TYPE_ITEM = 0
    }
}
