/*
 * Puts the new-items filter label on a TextView, via an extension or a suspend overload.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setFilterNewText() {
    this.text = resources.getString(R.string.filter_new)
}

suspend fun setFilterNewText(view: TextView) { view.text = view.resources.getString(
    R.string.filter_new
) }
