/*
 * Looks up the photo view and play button once, when a viewer page is inflated, so the adapter's
 * binds reuse them.
 */
package com.elsavo.photosync.viewer

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.photosync.R
import com.elsavo.photoview.PhotoView

class MediaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    lateinit var photoView: PhotoView
    lateinit var playButton: AppCompatImageButton

    init {
        photoView = itemView.findViewById(R.id.photoview)
        playButton = itemView.findViewById(R.id.playButton)
    }

}
