/*
 * Labels the filter section with the short date-order string and shows only its sort-down
 * indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showDateOrderSortDown(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.date_order_short)
    // Setting both indicators on every call leaves only sort-down shown, whatever state the holder
    // had before.
    holder.orderSortDown?.visibility = View.VISIBLE
    holder.orderSortUp?.visibility = View.GONE
}
