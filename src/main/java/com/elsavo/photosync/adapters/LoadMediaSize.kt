/*
 * Reads a media file's width and height in the calling coroutine, then updates a row's resolution
 * label on the adapter's UI scope.
 */
package com.elsavo.photosync.adapters

import android.view.View
import com.elsavo.photosync.media.MediaFile
import kotlinx.coroutines.launch

internal class LoadMediaSize(
    private val file: MediaFile,
    private val adapter: AlbumContentAdapter,
    private val viewHolder: AlbumContentAdapter.ViewHolder,
) {
    suspend operator fun invoke() {
        val width = file.retrieveWidth()
        val height = file.retrieveHeight()
        // Views change only inside uiScope. A zero or negative dimension hides the label, and a
        // null line2 leaves the row unchanged.
        adapter.uiScope.launch {
            // Media resolution label
            if (width > 0 && height > 0) {
                viewHolder.line2?.text = "${width}x$height"
                viewHolder.line2?.visibility = View.VISIBLE
            } else {
                // Hide resolution
                viewHolder.line2?.visibility = View.GONE
            }
        }
    }

}
