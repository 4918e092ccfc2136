/*
 * Scroll listener that keeps the app told where the thumbnail at the receiver's position sits on
 * screen, but only while the topmost activity's class name contains ImageViewer. On each scroll it
 * finds that item's view, reads the image's screen location and measured size, and stores them in
 * the app; scroll state changes just defer to the superclass.
 */
package com.elsavo.photosync.fragments

import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R

internal class ViewerItemScrollListener (
    private val receiver: AlbumContentFragment.ViewerItemChangedReceiver
): RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // While the image viewer is on top, keep it informed of where the current item's thumbnail is on screen
        PhotoSyncApp.getTopMostActivity()?.let { currentActivity ->
            if (currentActivity::class.java.simpleName.contains("ImageViewer")) {
                // The cast throws if the list uses a manager that is not a LinearLayoutManager;
                // grid managers extend it, so they pass.
                val gridLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Null when that item is off screen or not laid out, so nothing is stored then.
                val view: View? = gridLayoutManager.findViewByPosition(receiver.position)
                if (view != null) {
                    val imageView: AppCompatImageView = view.findViewById(R.id.img)
                    // Gets x at index 0 and y at index 1.
                    val location = IntArray(2)
                    imageView.getLocationOnScreen(location)
                    PhotoSyncApp.setCurrentlyViewedThumbnailRect(
                        location[0],
                        location[1],
                        imageView.measuredWidth,
                        imageView.measuredHeight
                    )
                }
            }
        }
    }
}
