/*
 * Sets this TextView's text to the string resource R.string.filter_photos.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setPhotosFilterText() {
    text = resources.getString(R.string.filter_photos)
}
