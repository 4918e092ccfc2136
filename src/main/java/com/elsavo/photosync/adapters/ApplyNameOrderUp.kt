/*
 * Labels the sort control with the name-order text and shows only the up arrow; null arrow views
 * are skipped.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.applyNameOrderUp(holder: AlbumContentAdapter.FilterSectionViewHolder) {
    this.text = resources.getString(R.string.name_order_short)
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
