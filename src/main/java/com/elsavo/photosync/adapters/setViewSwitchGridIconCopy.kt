/*
 * Shows drawable filter_icon_gridview in the holder's viewSwitchImage; when that view is null,
 * nothing changes.
 */
package com.elsavo.photosync.adapters

import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.AlbumContentAdapter.FilterSectionViewHolder

fun FilterSectionViewHolder.setViewSwitchGridIconCopy() {
    viewSwitchImage?.setImageResource(R.drawable.filter_icon_gridview)
}
