/*
 * Puts the PNG filter label on a TextView, via an extension or a suspend overload.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setFilterPngText() {
    this.text = resources.getString(R.string.filter_png)
}

suspend fun setFilterPngText(view: TextView) { view.text = view.resources.getString(
    R.string.filter_png
) }
