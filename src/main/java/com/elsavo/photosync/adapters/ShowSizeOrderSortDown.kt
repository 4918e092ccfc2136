/*
 * Labels the filter section with the short size-order string and shows only its sort-down
 * indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showSizeOrderSortDown(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.size_order_short)
    holder.orderSortDown?.visibility = View.VISIBLE
    // GONE, unlike INVISIBLE, removes the up indicator from layout, so it takes no space.
    holder.orderSortUp?.visibility = View.GONE
}
