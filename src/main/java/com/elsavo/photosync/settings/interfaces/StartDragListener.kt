package com.elsavo.photosync.settings.interfaces

import androidx.recyclerview.widget.RecyclerView

public interface StartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    fun requestDrag(viewHolder: RecyclerView.ViewHolder)
}
