package com.elsavo.photosync.adapters

import android.view.ViewTreeObserver

import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.inapp.views.CompareFeaturesViewHolder

/**
 * The holder must be a CompareFeaturesViewHolder, or the first layout pass throws
 * ClassCastException.
 */
class GlobalLayoutPaddingListener (
        val holder: RecyclerView.ViewHolder
) :
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Pads buttons_frame so its content sits just below compare_features_frame. Example: buttons
     * at y 900, frame top 500 and height 300 give a bottom of 800, so padding is 101.
     */
    override fun onGlobalLayout() {
        // 1. Only run once, after the first layout pass.
        (holder as CompareFeaturesViewHolder).linearLayout.getViewTreeObserver()
                .removeOnGlobalLayoutListener(this)
        //2. Get the location coordinates.
        val locationFrame2 = IntArray(2)
        // Index 1 of each array is the on-screen y coordinate. Index 0 (x) is never read.
        val locationFrame3 = IntArray(2)
        holder.buttons_frame.getLocationOnScreen(
                locationFrame2)
        holder.compare_features_frame
                .getLocationOnScreen(locationFrame3)
        // 3. Get the bottom y of a View (end compare_features_frame)
        val bottomFrame3 = locationFrame3[1] +
                holder.compare_features_frame.getMeasuredHeight()
        // 4. Calculate the difference
        val padding = locationFrame2[1] - bottomFrame3 + 1
        // 5. Set that as your padding
        if (padding > PhotoSyncApp.px(2)) {
            holder.buttons_frame.setPadding(0, 0, 0, padding)
        }
    }
}
