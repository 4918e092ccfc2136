/*
 * Continues the pipeline after a resize. If GPS removal is requested, it records that operation,
 * signals its start and launches it with a listener that holds the resized file. Otherwise it
 * reports completion with the resized file and no error.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener
import com.elsavo.photosync.media.MediaFile

import java.io.File

class ResizeListener(
    private val listener: SendProvider.PerformMediaFileOperationsListener,
    private val operations: ArrayList<Int>,
    private val removeGPS: Boolean,
    private val transferFile: MediaFile,
    private val transferSize: Int,
    private val autorotate: Boolean
) :
    FileImageOperationListener {
    override fun onImageOperationSuccess(resultFile: File) {
        listener.onResizeImageEnd()
        if (removeGPS) {
            // Run GPS operation next
            operations.add(SendProvider.OPERATION_REMOVE_GPS)
            listener.onRemoveGPSStart()
            transferFile.performImageOperationsAsync(
                transferSize,
                autorotate,
                removeGPS,
                RemoveGpsWithFileListener(listener, operations, resultFile)
            )
        } else {
            listener.onOperationsPerformed(
                operations,
                resultFile,
                null
            ) // finished all necessary operations
        }
    }

    /**
     * A failed resize ends the pipeline. No GPS step runs, even when removeGPS is set, and the
     * error is reported without a file.
     */
    override fun onImageOperationFailure(error: Error) {
        listener.onResizeImageEnd()
        listener.onOperationsPerformed(operations, null, error)
    }
}
