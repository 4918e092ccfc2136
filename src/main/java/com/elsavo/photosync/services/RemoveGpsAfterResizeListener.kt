/*
 * Closes GPS removal that followed a resize. It ends the phase first, then reports completion with
 * the operations list and either the result file or the error, never both.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener

import java.io.File

class RemoveGpsAfterResizeListener(
    private val listener: SendProvider.PerformMediaFileOperationsListener,
    private val operations: ArrayList<Int>
) :
    FileImageOperationListener {
    override fun onImageOperationSuccess(resultFile: File) {
        listener.onRemoveGPSEnd()
        listener.onOperationsPerformed(operations, resultFile, null)
    }

    override fun onImageOperationFailure(error: Error) {
        listener.onRemoveGPSEnd()
        listener.onOperationsPerformed(operations, null, error)
    }
}
