/*
 * Shows drawable R.drawable.filter_icon_gridview in the given ImageView, replacing its image.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R

fun setGridIcon(view: ImageView) {
    view.setImageResource(R.drawable.filter_icon_gridview)
}
