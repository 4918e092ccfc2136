/*
 * Sets the kind-order label and shows only the down sort arrow, hiding the up one; absent arrow
 * views are skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun bindKindOrderDownArrow(
    view: TextView,
    holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder,
) {
    view.text = view.resources.getString(R.string.kind_order_short)
    holder.orderSortDown?.visibility = View.VISIBLE
    holder.orderSortUp?.visibility = View.GONE
}
