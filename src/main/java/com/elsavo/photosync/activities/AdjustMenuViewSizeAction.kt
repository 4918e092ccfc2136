package com.elsavo.photosync.activities

import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.elsavo.photosync.PhotoSyncApp

/**
 * Adjust the menu view size to the calculated screen metrics.
 */
internal class AdjustMenuViewSizeAction(private val layout: FrameLayout) {

    fun run() {
        val viewSize = PhotoSyncApp.calculatedScreenMetrics()
        // These params suit only a RelativeLayout parent; first is width, second height.
        val bottomLayout = RelativeLayout.LayoutParams(viewSize.first, viewSize.second)
        layout.layoutParams = bottomLayout
    }

}
