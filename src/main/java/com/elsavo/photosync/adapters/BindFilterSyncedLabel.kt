/*
 * Sets the given text view's label to the filter_synced string, looked up through the view's own
 * resources.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun RemoteFileRecyclerViewAdapter.bindFilterSyncedLabel(view: TextView) {
    view.text = view.resources.getString(R.string.filter_synced)
}
