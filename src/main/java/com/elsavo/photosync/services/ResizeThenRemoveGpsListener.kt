/*
 * Runs after a resize started from the convert step. On success it either queues GPS removal,
 * adding its code to the shared list and launching it asynchronously, or reports completion with
 * the resized file. A failed resize reports the error with no file and stops.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener
import com.elsavo.photosync.media.MediaFile

import java.io.File

class ResizeThenRemoveGpsListener(
    private val listener: SendProvider.PerformMediaFileOperationsListener,
    private val operations: java.util.ArrayList<Int>,
    private val removeGPS: Boolean,
    private val transferFile: MediaFile,
    private val transferSize: Int,
    private val autorotate: Boolean
) : FileImageOperationListener {
    override fun onImageOperationSuccess(resultFile: File) {
        listener.onResizeImageEnd()
        if (removeGPS) {
            // Run GPS operation next
            operations.add(SendProvider.OPERATION_REMOVE_GPS)
            listener.onRemoveGPSStart()
            // The follow-up listener gets no reference to the resized file, so a GPS failure
            // reports only the error.
            transferFile.performImageOperationsAsync(
                transferSize,
                autorotate,
                removeGPS,
                RemoveGpsAfterResizeListener(listener, operations)
            )
        } else {
            listener.onOperationsPerformed(
                operations,
                resultFile,
                null
            ) // finished all necessary operations
        }
    }

    override fun onImageOperationFailure(error: Error) {
        listener.onResizeImageEnd()
        listener.onOperationsPerformed(operations, null, error)
    }
}
