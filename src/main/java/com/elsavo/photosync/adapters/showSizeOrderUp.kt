/*
 * Sets the order label to the size-order text, then shows the up arrow and hides the down arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

internal fun showSizeOrderUp(
    listOrderText: TextView,
    holder: AlbumContentAdapter.FilterSectionViewHolder,
) {
    listOrderText.text = listOrderText.resources.getString(R.string.size_order_short)
    holder.orderSortDown?.visibility = View.GONE
    // Exactly one arrow stays visible after each call.
    holder.orderSortUp?.visibility = View.VISIBLE
}
