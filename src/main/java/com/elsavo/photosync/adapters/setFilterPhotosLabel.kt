/*
 * Shows the filter_photos string in the given text view, using its resources.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun setFilterPhotosLabel(filterTextView: TextView) {
    filterTextView.text = filterTextView.resources.getString(R.string.filter_photos)
}
