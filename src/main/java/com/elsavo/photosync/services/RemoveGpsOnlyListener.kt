/*
 * Finishes a pipeline whose last step is GPS removal. It signals the end of that step, then hands
 * the operations list to the provider listener with the new file on success or the error on
 * failure.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener

import java.io.File

class RemoveGpsOnlyListener(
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
