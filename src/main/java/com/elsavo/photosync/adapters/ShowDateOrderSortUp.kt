/*
 * Labels the filter section with the short date-order string and shows only its sort-up indicator.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.showDateOrderSortUp(view: TextView, holder: RemoteFileRecyclerViewAdapter.FilterSectionViewHolder) {
    view.text = view.resources.getString(R.string.date_order_short)
    // GONE hides the down indicator and frees its layout space; a null indicator is skipped.
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
