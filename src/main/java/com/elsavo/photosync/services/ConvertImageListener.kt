/*
 * Continues an image pipeline after the convert step. On success it picks the next step from the
 * transfer settings: it appends that step's code to the shared operations list and starts it
 * asynchronously with a follow-up listener, or it reports completion. Each step is bracketed by
 * start and end callbacks on the same provider listener.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener
import com.elsavo.photosync.media.MediaFile

import java.io.File

class ConvertImageListener(
    private val listener: SendProvider.PerformMediaFileOperationsListener,
    private val operations: ArrayList<Int>,
    private val transferSize: Int,
    private val transferFile: MediaFile,
    private val autorotate: Boolean,
    private val removeGPS: Boolean
) :
    FileImageOperationListener {
    override fun onImageOperationSuccess(resultFile: File) {
        listener.onConvertImageEnd()
        // A transferSize of -1 means no resize. For example, transferSize 1024 with removeGPS true
        // records only the resize here, and the GPS step is queued later by
        // ResizeThenRemoveGpsListener.
        if (transferSize != -1) {
            // Run resize operation next
            operations.add(SendProvider.OPERATION_RESIZE)
            listener.onResizeImageStart()
            transferFile.performImageOperationsAsync(
                transferSize,
                autorotate,
                removeGPS,
                ResizeThenRemoveGpsListener(
                    listener,
                    operations,
                    removeGPS,
                    transferFile,
                    transferSize,
                    autorotate
                )
            )
        } else if (removeGPS) {
            // Run GPS operation next
            operations.add(SendProvider.OPERATION_REMOVE_GPS)
            listener.onRemoveGPSStart()
            transferFile.performImageOperationsAsync(
                transferSize,
                autorotate,
                removeGPS,
                RemoveGpsListener(listener, operations)
            )
        } else {
            listener.onOperationsPerformed(operations, null, null) // finished all necessary operations
        }
    }

    /**
     * A failed conversion is not passed on. Completion is reported with no file and no error, so
     * the resize and GPS steps are skipped.
     */
    override fun onImageOperationFailure(error: Error) {
        listener.onConvertImageEnd()
        listener.onOperationsPerformed(operations, null, null)
    }
}
