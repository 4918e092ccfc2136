package com.elsavo.photosync.camera.activities

import com.elsavo.photosync.camera.views.ProgressViewStatus

// Progress is the share of the cumulated size that has already been processed
fun updateQueueProgress(activity: CameraActivity, cumulatedSize: Long, currentSize: Long) {
    // For example, cumulated 100 and current 25 give 0.75; a zero cumulatedSize gives NaN.
    activity.binding.progress.setStatusValues(ProgressViewStatus.PROGRESS, (cumulatedSize - currentSize).toFloat() / cumulatedSize.toFloat(), currentSize.toString())
}
