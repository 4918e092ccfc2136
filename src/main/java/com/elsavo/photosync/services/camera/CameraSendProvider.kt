/*
 * Sends queued media files into a local camera bucket rather than to a remote service, using the
 * bucket id and name from PhotoSyncPrefs. start clears the cancel flag and counter, then calls
 * transferObject from the base class. Each file ends in a success or failure callback. Cancelling
 * sets a flag, cancels the queue and ends the transfer, reporting a failure only when a file and
 * message are given.
 */
package com.elsavo.photosync.services.camera

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.camera.queues.TransferQueue
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.FileInputStream
import java.util.ArrayList
import org.apache.log4j.Logger

class CameraSendProvider(val queue: TransferQueue) : SendProvider() {

    /**
     * Set by cancelWithMessage and cleared by start. While it is true, a failed copy records the
     * failure but does not call stopTransfer.
     */
    protected var canceling: Boolean = false
    protected var currentTransfer: MediaFile? = null
    protected var fileinputStream: FileInputStream? = null

    // Copies the file into the camera's local target bucket
    override fun transferObjectToTarget(transferFile: MediaFile) {
        setUploading(true)
        currentTransfer = transferFile

        // A file without a path cannot be copied, so it counts as a failed upload and stops the
        // transfer unless a cancel is in progress.
        val sourcePath = transferFile.filePath?:run {
            handleFileUploadFailure(transferFile)
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure could not copy photo to bucket " + PhotoSyncPrefs.cameraLocalTargetName)
            if (!canceling) {
                stopTransfer(transferFile, "Upload failure")
            }
            return
        }
        sourcePath.let { fileName ->
            val sourceFile = File(fileName)
            val source =
                VisualMediaStore.bucketWithIdAndName(PhotoSyncPrefs.cameraLocalTarget, PhotoSyncPrefs.cameraLocalTargetName)
            // The boolean returned by storeTempfile alone picks between the success and failure
            // callbacks.
            val success = source.storeTempfile(sourceFile, transferFile.filename, transferFile.isVideo(), 0, ArrayList())
            if (success) {
                handleFileUploadSuccess(transferFile)
            } else {
                handleFileUploadFailure(transferFile)
                Logger.getLogger(TAG)
                    .error(
                        PhotoSyncApp.logInfo + "Upload failure could not copy photo to bucket " +
                                PhotoSyncPrefs.cameraLocalTargetName
                    )
                if (!canceling) {
                    stopTransfer(transferFile, "Upload failure")
                }
            }
        }
    }

    /**
     * Start transferring the files
     */
    override fun start() {
        canceling = false
        PhotoSyncApp.sending = true
        transferCounter = 0
        transferObject()
    }

    override fun stop() {

    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        canceling = true
        queue.cancel()
        // The stop is reported as a failure only when both a file and a message are given. cancel
        // passes two nulls and ends without a failure.
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override val basePath: String?
        get() = null

    override fun canCreateFolders(): Boolean {
        return false
    }

    companion object {
        val TAG: String = "CameraSendProvider"
    }
}
