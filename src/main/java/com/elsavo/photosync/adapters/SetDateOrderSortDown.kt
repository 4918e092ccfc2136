/*
 * Puts the short date-order label on the given text view and shows the holder's down arrow while
 * hiding its up arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

suspend fun setDateOrderSortDown(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(
        R.string.date_order_short
    )
    // Absent arrows are skipped.
    if (holder.orderSortDown != null) {
        holder.orderSortDown!!.visibility = View.VISIBLE
    }
    if (holder.orderSortUp != null) {
        holder.orderSortUp!!.visibility = View.GONE
    }
}
