/*
 * Puts the same grid-view filter icon as setFilterIconGridView into the view.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R

fun setFilterIconGridViewAlt(view:ImageView){
    view.setImageResource(R.drawable.filter_icon_gridview)
}
