/*
 * Sets the date-order label and shows only the up sort arrow, hiding the down one; absent arrow
 * views are skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun bindDateOrderUpArrow(
    view: TextView,
    holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder,
) {
    view.text = view.resources.getString(R.string.date_order_short)
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
