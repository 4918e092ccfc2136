package com.elsavo.photosync.settings.interfaces

import androidx.recyclerview.widget.RecyclerView

/**
 * Receives the moves of a drag of preference rows.
 */
interface PreferenceItemDragHelperContract {
    fun onRowMoved(fromPosition: Int, toPosition: Int)
    fun onRowSelected(myViewHolder: RecyclerView.ViewHolder)
    fun onRowClear(myViewHolder: RecyclerView.ViewHolder)
}
