/*
 * Sets the order label to the added-order text, then shows the up arrow and hides the down arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

internal fun showAddedOrderUp(
    listOrderText: TextView,
    holder: AlbumContentAdapter.FilterSectionViewHolder,
) {
    listOrderText.text = listOrderText.resources.getString(R.string.added_order_short)
    // Each arrow is null-checked, so a holder without that arrow simply skips it.
    holder.orderSortDown?.visibility = View.GONE
    holder.orderSortUp?.visibility = View.VISIBLE
}
