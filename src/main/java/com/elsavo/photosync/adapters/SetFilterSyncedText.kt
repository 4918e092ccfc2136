/*
 * Puts the synced filter label on a TextView, via an extension or a suspend overload.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setFilterSyncedText() {
    this.text = resources.getString(R.string.filter_synced)
}

suspend fun setFilterSyncedText(view: TextView) { view.text = view.resources.getString(
    R.string.filter_synced
) }
