/*
 * Shows drawable R.drawable.filter_icon_listview in the given ImageView, replacing its image.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R

fun setListIcon(view: ImageView) {
    view.setImageResource(R.drawable.filter_icon_listview)
}
