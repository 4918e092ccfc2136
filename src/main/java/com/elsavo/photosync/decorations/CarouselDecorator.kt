/*
 * Adds horizontal spacing around each RecyclerView item: the first item's left edge and the last
 * item's right edge get overlapInPixels, every other side gets marginInPixels, and there is never
 * any vertical offset.
 */
package com.elsavo.photosync.decorations

import android.content.Context
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class CarouselDecorator(
    private val context: Context,
    private val overlapInPixels: Int,
    private val marginInPixels: Int
) :
    RecyclerView.ItemDecoration() {

    /**
     * With three items, overlap 40 and margin 8, the items get left/right offsets of (40,8), (8,8)
     * and (8,40). A single item counts as both first and last, so it gets 40 on both sides.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val leftOffset = if (isFirstItem(parent.getChildAdapterPosition(view))) {
            overlapInPixels
        } else {
            marginInPixels
        }

        val rightOffset = if (isLastItem(parent.getChildAdapterPosition(view), parent)) {
            overlapInPixels
        } else {
            marginInPixels
        }
        outRect.set(leftOffset, 0, rightOffset, 0)
    }

    private fun isLastItem(index: Int, recyclerView: RecyclerView): Boolean {
        // Needs an adapter attached to the RecyclerView, because the double-bang throws otherwise.
        return index == recyclerView.adapter!!.itemCount - 1
    }

    private fun isFirstItem(index: Int): Boolean {
        return index == 0
    }


}
