/*
 * Last step of a resize-then-GPS pipeline. It closes the GPS-removal phase and reports completion,
 * passing the new file on success. On failure it passes the error together with the file given at
 * construction, which may be null.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener

import java.io.File

class RemoveGpsWithFileListener(
    private val listener: SendProvider.PerformMediaFileOperationsListener,
    private val operations: ArrayList<Int>,
    private val resultFile: File?
) :
    FileImageOperationListener {
    override fun onImageOperationSuccess(f: File) {
        listener.onRemoveGPSEnd()
        listener.onOperationsPerformed(operations, f, null)
    }

    override fun onImageOperationFailure(error: Error) {
        listener.onRemoveGPSEnd()
        // fall back to the resized file from the previous step
        listener.onOperationsPerformed(operations, resultFile, error)
    }
}
