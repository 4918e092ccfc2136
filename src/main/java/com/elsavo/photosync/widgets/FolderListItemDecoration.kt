/*
 * Draws a themed folder-list separator just below each laid-out child of a RecyclerView, reusing
 * one drawable loaded at construction. Both constructors load the same light/dark pair through
 * PhotoSyncApp.getResourceForTheme. The separator is drawn in onDrawOver, on top of the children,
 * and no item offsets are reserved for it.
 */
package com.elsavo.photosync.widgets

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.drawable.Drawable

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

class FolderListItemDecoration : RecyclerView.ItemDecoration {

    /**
     * A null value here makes onDrawOver throw at the !! below.
     */
    protected var mDivider: Drawable? = null

    constructor(resources: Resources) {
        mDivider = ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.folder_list_separator_light,
                    R.drawable.folder_list_separator_dark
                ),
                null)
    }

    constructor(resources: Resources, theme: Int) {
        mDivider = ResourcesCompat.getDrawable(
                resources,
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.folder_list_separator_light,
                    R.drawable.folder_list_separator_dark
                ),
                null)
    }

    override
    fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft
        val right = parent.width - parent.paddingRight

        val childCount = parent.childCount

        for (i in 0 until childCount) {
            val child = parent.getChildAt(i)

            val params = child.layoutParams as RecyclerView.LayoutParams
            // Bounds cover the parent's padded width, from below the child's bottom margin down by
            // the drawable's intrinsic height.
            val top = child.bottom + params.bottomMargin
            val bottom = top + mDivider!!.intrinsicHeight

            mDivider?.setBounds(left, top, right, bottom)
            mDivider?.draw(c)
        }
    }

}
