/*
 * Callback contract for asking that dragging start on a given view holder.
 */
package com.elsavo.photosync.listeners

import androidx.recyclerview.widget.RecyclerView

interface StartDragListener {
    fun requestDrag(viewHolder: RecyclerView.ViewHolder)
}
