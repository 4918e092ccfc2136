/*
 * Sets the short name-order label and shows the holder's up arrow, hiding the down arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

suspend fun setNameOrderSortUp(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(
        R.string.name_order_short
    )
    // GONE, not INVISIBLE, so the hidden arrow takes no layout space.
    if (holder.orderSortDown != null) {
        holder.orderSortDown!!.visibility = View.GONE
    }
    if (holder.orderSortUp != null) {
        holder.orderSortUp!!.visibility = View.VISIBLE
    }
}
