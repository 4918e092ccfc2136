/*
 * Shows the short date-order label with the down sort arrow; either arrow view may be null and is
 * then skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun setDateOrderLabel(view:TextView, holder : RemoteFileRecyclerViewAdapter.FilterSectionViewHolder){
    view.text = view.resources.getString(R.string.date_order_short)

    holder.orderSortDown?.let {it.visibility = View.VISIBLE}
    holder.orderSortUp?.let {it.visibility =View.GONE}
}
