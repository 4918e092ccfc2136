package com.elsavo.photosync.widgets

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView

/**
 * Item animator of the album grid. A changed tile keeps its view holder, so a selection redraw
 * updates the tile in place instead of cross-fading a second copy of it.
 */
class AlbumContentItemAnimator : DefaultItemAnimator() {
    override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder, payloads: MutableList<Any>): Boolean {
        return true
    }
}
