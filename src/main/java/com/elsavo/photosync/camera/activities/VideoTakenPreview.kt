/*
 * Shows the first queued item's square thumbnail in the preview; first() throws if allItems is
 * empty.
 */
package com.elsavo.photosync.camera.activities

import android.view.View
import com.elsavo.photosync.camera.queues.CameraQueueManager

fun updatePreviewThumbnail(activity: CameraActivity) {
    activity.binding.preview.setImageBitmap(CameraQueueManager.allItems.first().squareThumbnail)
    activity.binding.preview.visibility = View.VISIBLE
}
