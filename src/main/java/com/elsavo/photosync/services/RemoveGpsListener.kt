/*
 * Ends the GPS-removal step and reports the finished pipeline. Success passes the result file with
 * a null error, and failure passes the error with a null file. The end callback always comes
 * before the report.
 */
package com.elsavo.photosync.services

import com.elsavo.photosync.media.FileImageOperationListener

import java.io.File

class RemoveGpsListener(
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
