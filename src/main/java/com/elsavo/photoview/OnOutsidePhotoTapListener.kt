package com.elsavo.photoview

import android.widget.ImageView

/**
 * The counterpart to OnPhotoTapListener, for taps that land outside the photo.
 */
interface OnOutsidePhotoTapListener {
    /**
     * A callback for when the user taps outside the area of the photo.
     *
     * @param imageView ImageView the user tapped.
     */
    fun onOutsidePhotoTap(imageView: ImageView)
}
