package com.elsavo.photoview

import android.widget.ImageView

/**
 * Coordinates are relative to the drawable, not the view. The view parameter is nullable, so
 * implementations must handle null.
 */
interface OnPhotoTapListener {
    /**
     * A callback to receive where the user taps on a photo. You will only receive a callback if
     * the user taps on the actual photo, tapping on 'whitespace' will be ignored.
     *
     * @param view ImageView the user tapped.
     * @param x    where the user tapped from the left of the Drawable, as percentage of the Drawable width.
     * @param y    where the user tapped from the top of the Drawable, as percentage of the Drawable height.
     */
    fun onPhotoTap(view: ImageView?, x: Float, y: Float)
}
