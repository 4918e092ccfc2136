/*
 * Callbacks that a transfer queue fires for item start, progress, finish and errors, for
 * emptiness, and for changes in its current and cumulated sizes.
 */
package com.elsavo.photosync.camera.listeners

import com.elsavo.photosync.data.CameraQueueItem

interface TransferQueueListener {
    fun onQueueItemStart(item: CameraQueueItem)
    fun onQueueItemProgress(item: CameraQueueItem, progress: Float)
    fun onQueueItemFinish(item: CameraQueueItem)
    fun onQueueError(item: CameraQueueItem, error: Error)
    fun onQueueEmpty()
    fun onQueueSizeChanged(currentSize: Long, cumulatedSize: Long)
}
