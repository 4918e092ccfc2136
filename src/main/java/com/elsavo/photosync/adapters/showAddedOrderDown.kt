/*
 * Sets the order label to the added-order text, then shows the down arrow and hides the up arrow.
 */
package com.elsavo.photosync.adapters

import android.view.View
import android.widget.TextView
import com.elsavo.photosync.R

internal fun showAddedOrderDown(
    listOrderText: TextView,
    holder: AlbumContentAdapter.FilterSectionViewHolder,
) {
    listOrderText.text = listOrderText.resources.getString(R.string.added_order_short)
    holder.orderSortDown?.visibility = View.VISIBLE
    // GONE, not INVISIBLE, so the hidden arrow takes no layout space.
    holder.orderSortUp?.visibility = View.GONE
}
