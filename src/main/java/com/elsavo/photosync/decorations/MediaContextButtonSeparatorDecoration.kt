/*
 * Reserves space between list items in getItemOffsets and paints the divider into that space in
 * onDraw. Both methods test the same position conditions, so changing one without the other leaves
 * blank gaps or draws dividers over buttons.
 */
package com.elsavo.photosync.decorations

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the divider drawable between the buttons of a vertical button list. Dividers above the
 * first and below the last button are drawn only when asked for.
 */
class MediaContextButtonSeparatorDecoration(
    private val divider: Drawable?,
    private val showFirstDivider: Boolean,
    private val showLastDivider: Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * With a 2-pixel divider, three items and neither flag set, positions 1 and 2 get a top offset
     * of 2 and position 0 gets none.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        if (position > 0 || showFirstDivider) {
            outRect.top = d.intrinsicHeight
        }
        // itemCount counts every adapter item, not only the attached children, so only the true
        // last item gets bottom space.
        if (showLastDivider && position == state.itemCount - 1) {
            outRect.bottom = d.intrinsicHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val d = divider ?: return
        val left = parent.paddingLeft
        // Each divider spans the list's width inside its left and right padding.
        val right = parent.width - parent.paddingRight
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            if (position > 0 || showFirstDivider) {
                val bottom = child.top
                d.setBounds(left, bottom - d.intrinsicHeight, right, bottom)
                d.draw(c)
            }
            if (showLastDivider && position == state.itemCount - 1) {
                val top = child.bottom
                d.setBounds(left, top, right, top + d.intrinsicHeight)
                d.draw(c)
            }
        }
    }
}
