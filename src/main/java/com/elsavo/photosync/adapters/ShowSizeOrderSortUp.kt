/*
 * Labels the filter section with the short size-order string and shows only its sort-up indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showSizeOrderSortUp(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.size_order_short)
    // Each indicator is set explicitly, so the result does not depend on the previous call.
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
