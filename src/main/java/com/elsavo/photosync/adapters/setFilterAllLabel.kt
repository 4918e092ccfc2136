/*
 * Shows the filter_all string in the given text view, from its own resources.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun setFilterAllLabel(filterTextView: TextView) {
    filterTextView.text = filterTextView.resources.getString(R.string.filter_all)
}
