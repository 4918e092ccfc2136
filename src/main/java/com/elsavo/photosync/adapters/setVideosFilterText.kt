/*
 * Sets this TextView's text to the string resource R.string.filter_videos.
 */
package com.elsavo.photosync.adapters

import android.widget.TextView
import com.elsavo.photosync.R

fun TextView.setVideosFilterText() {
    text = resources.getString(R.string.filter_videos)
}
