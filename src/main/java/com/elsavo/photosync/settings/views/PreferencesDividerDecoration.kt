/*
 * Draws horizontal dividers over preference rows in the RecyclerView and reserves space under the
 * rows that get one. getItemOffsets and onDrawOver both call shouldDrawDividerBelow, which checks
 * this row's holder and the next visible row's holder, so the reserved space and the drawing agree
 * for normal dividers. Rows tagged "section", and rows directly above one, get the section
 * drawable instead of the normal one. Each drawable setter stores the drawable and its intrinsic
 * height, then invalidates decorations so the list measures and draws again.
 */
package com.elsavo.photosync.settings.views

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View

import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView

class PreferencesDividerDecoration(val parent: RecyclerView) : RecyclerView.ItemDecoration() {

    /**
     * Normal divider; while it is null, onDrawOver returns at once and draws nothing, section
     * dividers included.
     */
    private var mDivider: Drawable? = null
    private var mDividerHeight: Int = 0
    /**
     * Read by shouldDrawDividerBelow for the last visible child, which has no next row to ask.
     */
    private var mAllowDividerAfterLastItem = true

    private var mSectionDivider: Drawable? = null
    private var mSectionDividerHeight: Int = 0

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val divider = mDivider ?: return

        val childCount = parent.childCount
        val width = parent.width

        for (childViewIndex in 0 until childCount) {
            val view = parent.getChildAt(childViewIndex)
            // Bottom edge of the child in parent coordinates. For example, y 200 and height 150
            // give top 350, so a 2 px divider on a list 1080 px wide gets bounds (0, 350, 1080,
            // 352).
            val top = view.y.toInt() + view.height

            // get next item
            var nextView: View? = null
            if (childViewIndex < childCount - 1) {
                nextView = parent.getChildAt(childViewIndex + 1)
            }

            // A section view next to this item gets the section divider instead of the normal one
            if (nextView != null) {
                // The next row's "section" tag is checked before this row's own tag, and neither
                // section case asks shouldDrawDividerBelow.
                val nextTag = nextView.tag
                if (nextTag != null && nextTag == "section") {
                    mSectionDivider!!.setBounds(0, top, width, top + mSectionDividerHeight)
                    mSectionDivider!!.draw(c)
                } else {
                    val tag = view.tag
                    if (tag != null && tag == "section") {
                        mSectionDivider!!.setBounds(0, top, width, top + mSectionDividerHeight)
                        mSectionDivider!!.draw(c)
                    } else if (shouldDrawDividerBelow(view, parent)) {
                        divider.setBounds(0, top, width, top + mDividerHeight)
                        divider.draw(c)
                    }
                }
            } else if (shouldDrawDividerBelow(view, parent) || (view.tag != null && view.tag == "section")) {
                // This is the last visible child, so there is no next row: only its own tag, or
                // its holder flags together with mAllowDividerAfterLastItem, decide.
                if (view.tag != null && view.tag == "section") {
                    mSectionDivider!!.setBounds(0, top, width, top + mSectionDividerHeight)
                    mSectionDivider!!.draw(c)
                } else {
                    divider.setBounds(0, top, width, top + mDividerHeight)
                    divider.draw(c)
                }
            }
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Only the normal divider height is reserved, and only under rows that pass the same check
        // used for drawing.
        if (shouldDrawDividerBelow(view, parent)) {
            outRect.bottom = mDividerHeight
        }
    }

    private fun shouldDrawDividerBelow(view: View, parent: RecyclerView): Boolean {
        val holder = parent.getChildViewHolder(view)
        // Rows whose holder isn't a PreferenceViewHolder never get a normal divider.
        val dividerAllowedBelow = holder is PreferenceViewHolder && holder.isDividerAllowedBelow
        if (!dividerAllowedBelow) {
            return false
        }
        var nextAllowed = mAllowDividerAfterLastItem
        // Indices refer to attached child views, not adapter positions, so the lowest row on
        // screen is treated as the last one.
        val index = parent.indexOfChild(view)
        if (index < parent.childCount - 1) {
            val nextView = parent.getChildAt(index + 1)
            val nextHolder = parent.getChildViewHolder(nextView)
            // Both sides must agree: this row allows a divider below it and the next row allows
            // one above it.
            nextAllowed = nextHolder is PreferenceViewHolder && nextHolder.isDividerAllowedAbove
        }
        return nextAllowed
    }

    fun setDivider(divider: Drawable?) {
        // The height comes from the drawable itself; a null drawable gives 0, so no space is
        // reserved.
        mDividerHeight = divider?.intrinsicHeight ?: 0
        mDivider = divider
        parent.invalidateItemDecorations()
    }

    fun setSectionDivider(divider: Drawable?) {
        mSectionDividerHeight = divider?.intrinsicHeight ?: 0
        mSectionDivider = divider
        parent.invalidateItemDecorations()
    }

    /**
     * Overrides the height taken from setDivider; a later call to setDivider replaces it again.
     */
    fun setDividerHeight(dividerHeight: Int) {
        mDividerHeight = dividerHeight
        parent.invalidateItemDecorations()
    }

    /**
     * Only stores the flag; unlike the other setters it doesn't invalidate decorations.
     */
    fun setAllowDividerAfterLastItem(allowDividerAfterLastItem: Boolean) {
        mAllowDividerAfterLastItem = allowDividerAfterLastItem
    }
}
