/*
 * Shows the width and height in the holder's second line only when both are positive, and
 * otherwise empties and hides that line.
 */
package com.elsavo.photosync.adapters

import android.view.View
import com.elsavo.photosync.R

internal fun setImageSizeText(
    width: Int,
    height: Int,
    viewholder: AlbumContentAdapter.ViewHolder,
    adapter: AlbumContentAdapter,
) {
    if (width > 0 && height > 0) {
        viewholder.line2?.let {
            it.text = adapter.context.resources.getString(
                R.string.image_size_format,
                width,
                height
            )
        }
        viewholder.line2?.visibility = View.VISIBLE
    } else {
        // The text is cleared as well as hidden, so a width of 0 with a height of 600 leaves no
        // earlier size text behind.
        viewholder.line2?.text = ""
        viewholder.line2?.visibility = View.GONE
    }
}
