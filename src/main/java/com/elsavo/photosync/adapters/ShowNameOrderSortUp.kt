/*
 * Labels the filter section with the short name-order string and shows only its sort-up indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showNameOrderSortUp(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.name_order_short)
    // Hiding down before showing up leaves only the up indicator visible on this holder.
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
