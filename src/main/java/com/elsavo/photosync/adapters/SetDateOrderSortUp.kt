/*
 * Puts the short date-order label on the text view, showing the holder's up arrow and hiding its
 * down arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

suspend fun setDateOrderSortUp(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(
        R.string.date_order_short
    )
    // Each arrow is optional; null ones stay untouched.
    if (holder.orderSortDown != null) {
        holder.orderSortDown!!.visibility = View.GONE
    }
    if (holder.orderSortUp != null) {
        holder.orderSortUp!!.visibility = View.VISIBLE
    }
}
