/*
 * Keeps one shared thumbnail bitmap and the screen rectangle it was shown in, so a later screen
 * can animate from that spot. It also offers distance helpers between two rectangles for those
 * animations. Each storeThumbnail call replaces what was stored before.
 */
package com.elsavo.photosync

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

object AnimationHelper {
    private var thumbnail: Bitmap? = null
    private var thumbnailRect: Rect = Rect(0, 0, 0, 0)

    fun storeThumbnail(view: View, bitmap: Bitmap?) {
        val xy = IntArray(2)
        view.getLocationOnScreen(xy)
        // The top is moved up by the top system inset, so the rectangle is measured from below
        // that inset; measured sizes are 0 until the view has been laid out.
        thumbnailRect = Rect(xy[0], xy[1] - PhotoSyncApp.systemInsets.top,
                xy[0] + view.measuredWidth, xy[1] + view.measuredHeight - PhotoSyncApp.systemInsets.top)
        thumbnail = bitmap
    }

    fun storedThumbnailPosition(): Rect {
        return thumbnailRect
    }

    fun storedThumbnail(): Bitmap? {
        return thumbnail
    }

    /**
     * Distance from r1's center to r2's center, so centers (50, 50) and (150, 250) give 100 here;
     * the corner helpers below subtract the other way, r1 minus r2.
     */
    fun pathXBetween(r1: Rect, r2: Rect): Float {
        return (r2.centerX() - r1.centerX()).toFloat()
    }

    fun pathYBetween(r1: Rect, r2: Rect): Float {
        return (r2.centerY() - r1.centerY()).toFloat()
    }

    fun topLeftPathXBetween(r1: Rect, r2: Rect): Float {
        return (r1.left - r2.left).toFloat()
    }

    fun topLeftPathYBetween(r1: Rect, r2: Rect): Float {
        return (r1.top - r2.top).toFloat()
    }

    fun topRightPathXBetween(r1: Rect, r2: Rect): Int {
        return r1.right - r2.right
    }

    fun topRightPathYBetween(r1: Rect, r2: Rect): Int {
        return r1.top - r2.top
    }
}
