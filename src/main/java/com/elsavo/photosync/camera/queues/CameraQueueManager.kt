/*
 * Combines a local and a remote TransferQueue into one process-wide queue. Each queue reports to
 * its own private forwarding listener. That listener records the queue's current and cumulated
 * sizes and relays every event to the registered external listeners, giving sizes as sums over
 * both queues. Emptiness is relayed only when the combined current size is zero. Item lookups read
 * the local queue and fall back to the remote one only when the local queue holds no items.
 */
package com.elsavo.photosync.camera.queues

import com.elsavo.extensions.exifOrientation
import com.elsavo.photosync.camera.listeners.TransferQueueListener
import com.elsavo.photosync.data.CameraQueueItem
import com.elsavo.photosync.media.MediaFile

import java.io.File
import java.io.IOException

object CameraQueueManager {

    /**
     * Last sizes reported by each queue through onQueueSizeChanged; they change only there and
     * feed the summed properties below.
     */
    private var cumulatedSizeLocal: Long = 0
    private var cumulatedSizeRemote: Long = 0

    private var currentSizeLocal: Long = 0
    private var currentSizeRemote: Long = 0

    /**
     * Sum of both queues' current sizes, e.g. local 2 and remote 3 give 5.
     */
    private val queueSize: Long
        get() {
            return currentSizeLocal + currentSizeRemote
        }

    private val cumulatedQueueSize: Long
        get() {
            return cumulatedSizeLocal + cumulatedSizeRemote
        }

    val hasQueuedItems: Boolean
        get() {
            return (currentSizeLocal + currentSizeRemote) > 0
        }

    /**
     * External listeners. A listener added twice is called twice per event, and remove drops only
     * one occurrence.
     */
    var listeners: ArrayList<TransferQueueListener> = ArrayList()

    fun addTransferQueueListener(l: TransferQueueListener) {
        listeners.add(l)
    }

    fun removeTransferQueueListener(l: TransferQueueListener) {
        listeners.remove(l)
    }

    var localQueue: TransferQueue = TransferQueue(TransferQueue.QUEUETYPE_LOCAL, object : TransferQueueListener {
        // Stores the local sizes before notifying, so listeners receive totals that already
        // include this update.
        override fun onQueueSizeChanged(currentSize: Long, cumulatedSize: Long) {
            currentSizeLocal = currentSize
            cumulatedSizeLocal = cumulatedSize
            for (listener in listeners) {
                listener.onQueueSizeChanged(queueSize, cumulatedQueueSize)
            }
        }

        override fun onQueueEmpty() {
            // Forwarded only if the combined size is zero. If local reports empty while remote's
            // last current size is 3, listeners hear nothing.
            if (queueSize == 0L) {
                for (listener  in listeners) {
                    listener.onQueueEmpty()
                }
            }
        }

        override fun onQueueError(item: CameraQueueItem, error: Error) {
            for (listener in listeners) {
                listener.onQueueError(item, error)
            }
        }

        override fun onQueueItemFinish(item: CameraQueueItem) {
            for (listener in listeners) {
                listener.onQueueItemFinish(item)
            }
        }

        override fun onQueueItemProgress(item: CameraQueueItem, progress: Float) {
            for (listener in listeners) {
                listener.onQueueItemProgress(item, progress)
            }
        }

        override fun onQueueItemStart(item: CameraQueueItem) {
            for (listener in listeners) {
                listener.onQueueItemStart(item)
            }
        }
    })

    var remoteQueue: TransferQueue = TransferQueue(TransferQueue.QUEUETYPE_REMOTE, object : TransferQueueListener {
        // Mirrors the local forwarder: stores the remote sizes first, then reports totals over
        // both queues.
        override fun onQueueSizeChanged(currentSize: Long, cumulatedSize: Long) {
            currentSizeRemote = currentSize
            cumulatedSizeRemote = cumulatedSize
            for (listener in listeners) {
                listener.onQueueSizeChanged(queueSize, cumulatedQueueSize)
            }
        }

        override fun onQueueEmpty() {
            // The same combined check applies, so the remote queue emptying does not signal while
            // local items remain.
            if (queueSize == 0L) {
                for (listener  in listeners) {
                    listener.onQueueEmpty()
                }
            }
        }

        override fun onQueueError(item: CameraQueueItem, error: Error) {
            for (listener in listeners) {
                listener.onQueueError(item, error)
            }
        }

        override fun onQueueItemFinish(item: CameraQueueItem) {
            for (listener in listeners) {
                listener.onQueueItemFinish(item)
            }
        }

        override fun onQueueItemProgress(item: CameraQueueItem, progress: Float) {
            for (listener in listeners) {
                listener.onQueueItemProgress(item, progress)
            }
        }

        override fun onQueueItemStart(item: CameraQueueItem) {
            for (listener in listeners) {
                listener.onQueueItemStart(item)
            }
        }
    })

    var cameraSession: String = ""

    /**
     * Cancels both queues, local first.
     */
    fun cancel() {
        localQueue.cancel()
        remoteQueue.cancel()
    }

    /**
     * Also drops every external listener, so callers must add theirs again after cleanup to keep
     * receiving events.
     */
    fun cleanup() {
        listeners.clear()
        localQueue.clear()
        remoteQueue.clear()
    }

    @Throws(IOException::class)
    fun getAllItemsAsMediaFiles(): List<MediaFile> {
        val items = ArrayList<MediaFile>()
        // Uses the local items, or the remote items only when local is empty; the two lists are
        // never merged.
        var localItems = localQueue.allItems()
        if (localItems.size == 0) {
            localItems = remoteQueue.allItems()
        }

        for (i in localItems) {
            var mf: MediaFile
            // A mediaType of 0 is treated as a JPEG image and any other value as MP4 video.
            if (i.mediaType == 0L) {
                mf = MediaFile.createFromFile(File(i.fullpath), "image/jpg", i.displayName)
            } else {
                mf = MediaFile.createFromFile(File(i.fullpath), "video/mp4", i.displayName)
            }

            // Get orientation
            if (!mf.isVideo()) {
                // Only images get an orientation, read from the file's EXIF data.
                mf.orientation = File(i.fullpath).exifOrientation()
            }

            items.add(mf)
        }

        return items
    }

    /**
     * Uses the same local-then-remote fallback as getAllItemsAsMediaFiles but returns the raw
     * queue items.
     */
    val allItems: List<CameraQueueItem>
        get() {
            var localItems = localQueue.allItems()
            if (localItems.size == 0) {
                localItems = remoteQueue.allItems()
            }

            return localItems
        }
}
