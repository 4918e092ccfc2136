/*
 * Puts the HEIC filter label on a TextView, via an extension or a suspend overload.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setFilterHeicText() {
    this.text = resources.getString(R.string.filter_heic)
}

suspend fun setFilterHeicText(view: TextView) { view.text = view.resources.getString(
    R.string.filter_heic
) }
