/*
 * Labels the sort control with the date-order text and shows only the down arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.applyDateOrderDown(holder: AlbumContentAdapter.FilterSectionViewHolder) {
    this.text = resources.getString(R.string.date_order_short)
    // A null arrow view is skipped by the safe call, so the other one is still updated.
    holder.orderSortDown?.visibility = View.VISIBLE
    holder.orderSortUp?.visibility = View.GONE
}
