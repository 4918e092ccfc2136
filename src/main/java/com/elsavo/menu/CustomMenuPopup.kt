/*
 * Builds a new popup window on each show: a themed container filled with one view per row and per
 * kept separator, in the order the builder collected them. The container is wrapped in a modal
 * area whose configuration-change callback closes the popup. The builder holds all settings and is
 * read again on every show, and build can hook the anchor's click to show. The dark or light
 * choice covers both the default container and the custom container and separator layouts.
 */
package com.elsavo.menu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import com.elsavo.menu.views.CustomMenuSeparatorView
import com.elsavo.photosync.PhotoSyncApp

/**
 * A popup menu of CustomMenuItem rows with separators, shown below an anchor view (or centred
 * when there is none). Built with CustomMenuPopup.Builder; a click on a clickable row calls the
 * builder's callback with the row's id and closes the menu.
 */
class CustomMenuPopup private constructor(private val builder: Builder) {

    private var containerLayoutLight: Int = -1
    private var containerLayoutDark: Int = -1
    private var popupWindow: PopupWindow? = null

    /**
     * Forcing dark wins over forcing light; with neither set, the app's theme value decides.
     */
    private val darkTheme: Boolean
        get() = when {
            builder.forceDarkTheme -> true
            builder.forceLightTheme -> false
            else -> PhotoSyncApp.themeValue == PhotoSyncApp.THEME_DARK
        }

    /**
     * Layouts (a ViewGroup at the root) that hold the rows instead of the built-in container.
     */
    fun setCustomMenuContainerResource(layoutResourceLight: Int, layoutResourceDark: Int): CustomMenuPopup {
        this.containerLayoutLight = layoutResourceLight
        this.containerLayoutDark = layoutResourceDark
        return this
    }

    fun show() {
        show(0, 0)
    }

    fun show(xOffset: Int, yOffset: Int) {
        // Closes any window left from an earlier show, so calling show twice still leaves a single
        // popup.
        dismiss()
        val context = builder.context
        val modalArea = CustomMenuModalArea(context)
        val container = createContainer(context)
        addEntries(context, container)
        modalArea.addView(container)

        // The popup is focusable, and with a background set and outside touches enabled, a tap
        // outside closes it.
        val window = PopupWindow(modalArea, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.isOutsideTouchable = true
        window.elevation = PhotoSyncApp.px(8).toFloat()
        // A rotation closes the menu, since its position belongs to the old layout.
        modalArea.configurationChangeListener = object : CustomMenuConfigurationChangeListener {
            override fun onConfigurationChanged() {
                dismiss()
            }
        }
        // Stored before showing so that dismiss, called from a row click or a configuration
        // change, can reach it.
        popupWindow = window
        val anchor = builder.anchor
        if (anchor != null) {
            window.showAsDropDown(anchor, xOffset, yOffset)
        } else {
            // Without an anchor the popup is centred on the activity's decor view; a context that
            // is not an Activity returns here without showing anything.
            val root = (context as? android.app.Activity)?.window?.decorView ?: return
            window.showAtLocation(root, Gravity.CENTER, xOffset, yOffset)
        }
    }

    fun dismiss() {
        popupWindow?.dismiss()
        popupWindow = null
    }

    @SuppressLint("InflateParams")
    private fun createContainer(context: Context): ViewGroup {
        // Custom container layouts take over only when both the light and the dark id are above
        // -1.
        if (containerLayoutLight > -1 && containerLayoutDark > -1) {
            val layout = if (darkTheme) containerLayoutDark else containerLayoutLight
            return LayoutInflater.from(context).inflate(layout, null) as ViewGroup
        }
        val container = LinearLayout(context)
        container.orientation = LinearLayout.VERTICAL
        val background = GradientDrawable()
        background.cornerRadius = PhotoSyncApp.px(8).toFloat()
        background.setColor(if (darkTheme) Color.rgb(0x2C, 0x2C, 0x2E) else Color.WHITE)
        container.background = background
        return container
    }

    @SuppressLint("InflateParams")
    private fun addEntries(context: Context, container: ViewGroup) {
        // Only rows are kept here, so first and last are found among rows even when separators sit
        // at either end: for [separator, A, separator, B], A is the top row and B the bottom row.
        val items = builder.entries.filterIsInstance<CustomMenuItemInterface>()
        builder.entries.forEachIndexed { index, entry ->
            when (entry) {
                is CustomMenuItemInterface -> {
                    if (entry is CustomMenuItemAbstract) {
                        entry.setPosition(entry === items.first(), entry === items.last())
                    }
                    // Builder settings override a row only when they are set; forcing light does
                    // not clear a dark flag the row already had.
                    if (builder.minWidth > -1) entry.minWidth = builder.minWidth
                    if (builder.forceLightTheme) entry.forceLightTheme = true
                    if (builder.forceDarkTheme) entry.forceDarkTheme = true
                    // renderView keeps the view so that the item's view property can return it
                    // later.
                    val view = if (entry is CustomMenuItemAbstract) entry.renderView(context) else entry.render(context)
                    // A height of zero or below leaves the row's own layout params in place.
                    if (builder.height > 0) {
                        view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, builder.height)
                    }
                    if (entry.isClickable) {
                        view.setOnClickListener { v ->
                            dismiss()
                            builder.onClick?.call(v, entry.id)
                        }
                    }
                    container.addView(view)
                }
                is Separator -> {
                    // A separator before the first or after the last row is left out.
                    if (index == 0 || index == builder.entries.size - 1) return@forEachIndexed
                    val light = if (entry.group) builder.groupSeparatorLight else builder.separatorLight
                    val dark = if (entry.group) builder.groupSeparatorDark else builder.separatorDark
                    // Both layouts of the matching kind must be set, or the default separator view
                    // is used; plain and group separators are configured separately.
                    val view = if (light > -1 && dark > -1) {
                        LayoutInflater.from(context).inflate(if (darkTheme) dark else light, null)
                    } else {
                        CustomMenuSeparatorView(context)
                    }
                    container.addView(view)
                }
            }
        }
    }

    private class Separator(val group: Boolean)

    class Builder(val context: Context, val anchor: View?) {
        /**
         * Holds rows and Separator markers in display order.
         */
        internal val entries = ArrayList<Any>()
        internal var onClick: CustomClickCallbackInterface? = null
        internal var minWidth: Int = -1
        internal var height: Int = -1
        internal var forceLightTheme = false
        internal var forceDarkTheme = false
        internal var separatorLight = -1
        internal var separatorDark = -1
        internal var groupSeparatorLight = -1
        internal var groupSeparatorDark = -1
        private var triggerOnAnchorClick = true

        /**
         * When true (the default), a click on the anchor opens the built menu.
         */
        fun triggerOnAnchorClick(trigger: Boolean): Builder {
            this.triggerOnAnchorClick = trigger
            return this
        }

        fun forceLightTheme(): Builder {
            this.forceLightTheme = true
            return this
        }

        fun setCustomSeparatorResource(layoutResourceLight: Int, layoutResourceDark: Int): Builder {
            this.separatorLight = layoutResourceLight
            this.separatorDark = layoutResourceDark
            return this
        }

        fun setCustomGroupSeparatorResource(layoutResourceLight: Int, layoutResourceDark: Int): Builder {
            this.groupSeparatorLight = layoutResourceLight
            this.groupSeparatorDark = layoutResourceDark
            return this
        }

        fun addMenuItem(item: CustomMenuItemInterface): Builder {
            entries.add(item)
            return this
        }

        fun addSeparator(): Builder {
            entries.add(Separator(false))
            return this
        }

        fun addGroupSeparator(): Builder {
            entries.add(Separator(true))
            return this
        }

        fun setOnClick(callback: CustomClickCallbackInterface): Builder {
            this.onClick = callback
            return this
        }

        /**
         * Minimum width of every row, in pixels.
         */
        fun setMinWidth(minWidth: Int): Builder {
            this.minWidth = minWidth
            return this
        }

        /**
         * Height of every row, in pixels.
         */
        fun setHeight(height: Int): Builder {
            this.height = height
            return this
        }

        fun build(): CustomMenuPopup {
            val popup = CustomMenuPopup(this)
            // Replaces any click listener the anchor had. Each build makes a new popup, so after a
            // second build the anchor opens the newer one; a null anchor is left alone.
            if (triggerOnAnchorClick) {
                anchor?.setOnClickListener { popup.show() }
            }
            return popup
        }
    }
}
