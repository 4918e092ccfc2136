/*
 * Labels the sort control with the date-order text and shows only the up arrow; null arrow views
 * are skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.applyDateOrderUp(holder: AlbumContentAdapter.FilterSectionViewHolder) {
    this.text = resources.getString(R.string.date_order_short)
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
