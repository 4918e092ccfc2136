/*
 * Puts the filter_icon_listview drawable into the given image view.
 */
package com.elsavo.photosync.adapters

import android.widget.ImageView
import com.elsavo.photosync.R

fun setFilterIconListView(view:ImageView){
    view.setImageResource(R.drawable.filter_icon_listview)
}
