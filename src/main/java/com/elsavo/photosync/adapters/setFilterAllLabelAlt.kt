/*
 * Sets the given text view to the same filter_all string as setFilterAllLabel.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun setFilterAllLabelAlt(filterTextView: TextView) {
    filterTextView.text = filterTextView.resources.getString(R.string.filter_all)
}
