/*
 * Uploads media files to a Google Plus destination through a REST client and reports progress and
 * results to the send listener. start clears the cancel flag, gets a client for the configured
 * destination and calls finishStart. transferObjectToTarget then runs media-file operations on
 * each file and hands it to the client, passing this object as upload and progress listener. The
 * client's callbacks read currentTransfer, which transferObjectToTarget sets, so they depend on a
 * transfer having begun. cancelWithMessage sets canceling, which changes how later failure
 * callbacks are handled.
 */
package com.elsavo.photosync.services.googleplus

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.log4j.Logger

class GooglePlusSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    override val basePath: String?
        get() = null

    protected var fileinputStream: FileInputStream? = null
    protected var currentTransfer: MediaFile? = null
    protected var initialDirectory = ""
    protected var canceling: Boolean = false

    protected var client: GooglePlusRESTClient? = null

    protected var session: String? = null

    protected var urls: ArrayList<String>? = null
    protected var activeURL: Int = 0

    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()
        // If the transfer conditions fail or no configuration is set, the method returns before
        // any operations run or the client is called.
        if (checkTransferConditions(transferFile) == false) return
        val cfg = destinationServiceConfiguration ?: return
        val filename = transferFile.filenameForConfiguration(cfg)

        performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
            // An error from the media operations stops the transfer with its message, or with its
            // string form when the message is null.
            override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                if (error != null) {
                    stopTransfer(transferFile, error.message ?: error.toString())
                    return
                }
                // Without a client from start, the upload is silently skipped.
                val tmpclient = client ?: return
                tmpclient.uploadFileToFolder(transferFile, filename, cfg.targetFolder,
                        ArrayList<String>(), transferFile.taken, currentCaption, this@GooglePlusSendProvider, this@GooglePlusSendProvider, sendListener)
            }
        })
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // Uses currentTransfer rather than the filename argument, and throws if no transfer was
        // started.
        handleFileUploadSuccess(currentTransfer!!)
    }

    /**
     * Example: not canceling and statusText "EIO read" skips handleFileUploadFailure, logs, then
     * finishes the file as a success carrying an IOException. While canceling, any failure is only
     * reported and logged, with no stopTransfer.
     */
    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }

        val log: Logger = Logger.getLogger(TAG)
        log.error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)

        if (!canceling) {
            // I/O errors finish the file with an error instead of stopping the whole transfer
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(_percent: Double) {
        if (sendListener != null) {
            // Throws if progress arrives before currentTransfer is set.
            sendListener!!.onUploadProgress(currentTransfer!!, _percent)
        }
    }

    private fun fileExists(f: String, filelist: ArrayList<GooglePlusFile>): GooglePlusFile? {
        // The match ignores case, and the first match wins, or null when none matches.
        val results = ArrayList(filelist.filter { it.filename.equals(f, ignoreCase = true) })
        return results.firstOrNull()
    }

    override fun canCreateFolders(): Boolean = false

    override fun start() {
        canceling = false

        if (sendListener != null) {
            sendListener!!.onShowAdditionalInformation(R.string.preparing_sync.resourceTranslation())
        }

        // With no destination configuration, no client is created and finishStart is not reached.
        destinationServiceConfiguration?.let {
            client = GooglePlusRESTClient.getInstance(it)

            PhotoSyncApp.sending = true
            finishStart()
        }
    }

    override fun stop() {

    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // Set before the client is cancelled, so failure callbacks raised by that cancel take the
        // canceling path.
        canceling = true
        client?.cancel()
        // A stop with failure needs both a file and a message; otherwise the transfer ends without
        // a failure.
        if (mediaFile != null && message != null) {
            super.stopTransfer(mediaFile, message)
        } else {
            super.stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    companion object {
        val TAG = GooglePlusSendProvider::class.java.simpleName!!
    }
}
