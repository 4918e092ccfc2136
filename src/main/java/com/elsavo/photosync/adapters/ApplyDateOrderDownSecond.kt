/*
 * Same effect as applyDateOrderDown: date-order text, down arrow visible, up arrow gone, and null
 * arrow views skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.applyDateOrderDownSecond(holder: AlbumContentAdapter.FilterSectionViewHolder) {
    this.text = resources.getString(R.string.date_order_short)
    holder.orderSortDown?.visibility = View.VISIBLE
    holder.orderSortUp?.visibility = View.GONE
}
