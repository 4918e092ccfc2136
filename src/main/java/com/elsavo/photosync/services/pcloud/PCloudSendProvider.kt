/*
 * Uploads media files to a cloud destination through PCloudRESTClient, and also serves as the
 * upload and progress listener that this class hands to that client. start() gets a client for the
 * configured destination and, unless this is a cross transfer, calls transferObject(). Each file
 * then goes through transferObjectToTarget(): media-file operations first, then optional
 * encryption, then the upload. The client reports back through onFileUploadSuccess,
 * onFileUploadFailure and onProgress, which read the currentTransfer that transferObjectToTarget
 * sets. The canceling flag is set by a cancel and cleared by start(), and it decides whether an
 * upload failure stops the run.
 */
package com.elsavo.photosync.services.pcloud

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.log4j.Logger

class PCloudSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressListener {
    companion object {
        val TAG = "PCloudSendProvider"
    }

    /**
     * Null until start() runs with a configuration, so a cancel before that reaches no client.
     */
    protected var client: PCloudRESTClient? = null

    protected var session: String? = null
    protected var urls: ArrayList<String>? = null

    protected var activeURL = 0

    /**
     * The file whose upload is in flight, set before its upload begins and read by all three
     * client callbacks.
     */
    protected var currentTransfer: MediaFile? = null

    protected var fileinputStream: FileInputStream? = null

    override val basePath: String
        get() = ""

    override fun start() {
        canceling = false
        // Without a destination configuration, start() does nothing further: no client, no sending
        // flag and no first transfer.
        destinationServiceConfiguration?.let {
            client = PCloudRESTClient.getInstance(it)
            PhotoSyncApp.sending = true
        sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.preparing_sync))
            sendListener?.onDeviceNameChange(it.configurationIdentifier)
        transferCounter = 0
        if (!isCrossTransfer) {
            transferObject()
        }
        }
    }

    /**
     * True from a cancel until the next start(), so failures reported by the cancelled client do
     * not trigger a second stop.
     */
    protected var canceling = false

    override fun stop() {
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    /**
     * The client is cancelled first, then the run is stopped. Only a call that gives both a file
     * and a message records a failure; cancel() passes two nulls and stops without one.
     */
    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        canceling = true
        client?.cancel()

        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun canCreateFolders() = false

    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true

        this.currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()

        if (checkTransferConditions(transferFile)) {
            destinationServiceConfiguration?.let {
                val filename = transferFile.filenameForConfiguration(it)
                // Stays empty when no subdirectories are configured; otherwise its placeholders
                // are filled from this file.
                var folder = ""
                if (it.subdirectories.isNotEmpty()) {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(it, transferFile)
                }

                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(
                        performedOperations: List<Int>,
                        result: File?,
                        error: Error?
                    ) {
                        // A failed operation ends the run, using toString() when the error has no
                        // message, and the file is neither encrypted nor uploaded.
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        encryptFileIfNecessary(transferFile, it, object : FileEncryptionListener {
                            override fun onSuccess() {
                                // This provider is passed twice, as upload listener and as
                                // progress listener, so the client's results come back to the
                                // callbacks below.
                                client?.uploadFileToFolder(transferFile, filename, it.targetFolder, folder, transferFile.taken, this@PCloudSendProvider, this@PCloudSendProvider, sendListener)
                            }

                            override fun onError(message: String) {
                                Logger.getLogger("Sending").error(PhotoSyncApp.logInfo + "Error encrypting ${transferFile.filePath}: $message")
                                stopTransfer(transferFile, message)
                            }
                        })
                    }
                })

            }

        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // The filename argument is ignored; the result is tied to currentTransfer, which must
        // already be set.
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // The failure is recorded even while canceling; only the stop that follows is suppressed.
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure $statusCode, $statusText")
        // While canceling, nothing more is reported here, because cancelWithMessage has already
        // stopped the run.
        if (!canceling) {
            // EIO failures are reported as success carrying the error
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onProgress(done: Long, total: Long) {
        currentTransfer?.let {
            // The value is a fraction, so 512 of 2048 bytes gives 0.25. A total of 0 gives NaN or
            // Infinity, not an exception.
            sendListener?.onUploadProgress(it, done.toDouble() / total.toDouble())
        }
    }
}
