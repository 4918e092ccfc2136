/*
 * Labels the filter section with the short name-order string and shows only its sort-down
 * indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showNameOrderSortDown(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.name_order_short)
    // Down is shown and up is hidden, so at most one indicator appears at once.
    holder.orderSortDown?.visibility = View.VISIBLE
    holder.orderSortUp?.visibility = View.GONE
}
