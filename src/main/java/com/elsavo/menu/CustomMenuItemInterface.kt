/*
 * Contract for a menu entry. It exposes id, type, clickability, minimum width, theme flags and a
 * view. Its setters return the entry for chaining, and render builds the entry's View from a
 * context.
 */
package com.elsavo.menu

import android.annotation.SuppressLint
import android.content.Context
import android.view.View

interface CustomMenuItemInterface {

    val id: Int;
    val type: Int;
    val isClickable: Boolean;
    var minWidth: Int;
    var forceLightTheme: Boolean
    var forceDarkTheme: Boolean
    val view: View

    fun setId(id: Int): CustomMenuItemInterface
    fun setClickable(clickable: Boolean): CustomMenuItemInterface
    fun setEnabled(enabled: Boolean)

    @SuppressLint("InflateParams")
    fun render(context: Context): View
}
