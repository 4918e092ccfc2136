/*
 * Uploads media files to an S3 destination as a SendProvider: each file passes through media-file
 * operations, then optional encryption, then an S3RESTClient upload. start() gets the client for
 * the destination configuration and, unless this is a cross transfer, calls transferObject().
 * transferObjectToTarget records the file in currentTransfer, which the progress and success
 * callbacks then report against. The canceling flag, set by the cancel paths and cleared by
 * start(), decides how a later upload failure is handled.
 */
package com.elsavo.photosync.services.s3

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.apache.log4j.Logger

/**
 * Implements the upload, progress and file-upload listener interfaces itself, so the client is
 * handed this instance and its callbacks land in the overrides below.
 */
class S3SendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener,
    ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    companion object {
        val TAG: String = "S3SendProvider"
    }

    /**
     * Null until start() runs; while null, the encryption success path starts no upload and
     * cancelling skips client.cancel().
     */
    protected var client: S3RESTClient? = null
    protected var session: String? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    /**
     * When true, onFileUploadFailure only records and logs the failure; it neither stops the
     * transfer nor skips the file.
     */
    protected var canceling = false
    protected var fileinputStream: FileInputStream? = null
    /**
     * The file most recently passed to transferObjectToTarget; onFileUploadSuccess uses it rather
     * than its filename argument.
     */
    protected var currentTransfer: MediaFile? = null

    /**
     * No folders are created up front; the subfolder string is passed with each upload.
     */
    override fun canCreateFolders(): Boolean {
        return false
    }

    override val basePath: String
        get() = ""

    // Start a transfer to the destination for this provider.
    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()
        // When the transfer conditions fail, this method returns without starting an upload.
        if (checkTransferConditions(transferFile)) {
            val destinationConfiguration = destinationServiceConfiguration
            if (destinationConfiguration != null) {
                val filename = transferFile.filenameForConfiguration(destinationConfiguration)
                var folder = ""
                // With no subdirectories configured, folder stays empty; otherwise placeholders
                // are filled in from this file.
                if (destinationConfiguration.subdirectories.isNotEmpty()) {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(destinationConfiguration, transferFile)
                }

                performOperationsOnMediaFile(
                    transferFile,
                    object : PerformMediaFileOperationsListener {
                        override fun onOperationsPerformed(
                            performedOperations: List<Int>,
                            result: File?,
                            error: kotlin.Error?
                        ) {
                            // A media operation error ends the transfer with its message, or with
                            // toString() when the message is null.
                            if (error != null) {
                                stopTransfer(transferFile, error.message ?: error.toString())
                                return
                            }
                            encryptFileIfNecessary(
                                transferFile, destinationConfiguration,
                                object : FileEncryptionListener {
                                    override fun onSuccess() {
                                        if (client != null) {
                                            // This instance is passed as both listener arguments,
                                            // so progress and result callbacks reach onChange and
                                            // the upload overrides.
                                            client!!.uploadFileToFolder(
                                                transferFile, filename,
                                                destinationConfiguration.targetFolder, folder,
                                                transferFile.taken, this@S3SendProvider, this@S3SendProvider
                                            )
                                        }
                                    }

                                    override fun onError(message: String) {
                                        Logger.getLogger("Sending").error(
                                            PhotoSyncApp.logInfo + "Error encrypting " + transferFile.filePath + ": " + message
                                        )

                                        // The file is not uploaded unencrypted; the transfer stops
                                        stopTransfer(transferFile, message)
                                    }
                                })
                        }
                    })
            }
        }
    }

    override fun stop() {
        return
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        if (currentTransfer != null) {
            handleFileUploadSuccess(currentTransfer!!)
        }
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            // Records the failure against currentTransfer, not against the mediaFile argument.
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)
        if (canceling == false) {
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    /**
     * Percent values are forwarded only while a transfer is recorded.
     */
    override fun onChange(percent: Double) {
        if (currentTransfer != null) {
            sendListener?.onUploadProgress(currentTransfer!!, percent)
        }
    }

    override fun start() {
        canceling = false
        val destinationConfiguration = destinationServiceConfiguration
        if (destinationConfiguration != null) {
            // The client is fetched on every start() from the current destination configuration.
            client = S3RESTClient.getInstance(destinationConfiguration)
            PhotoSyncApp.setSending(true)
            sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().resources.getString(R.string.preparing_sync))
            sendListener?.onDeviceNameChange(destinationConfiguration.configurationIdentifier)
            transferCounter = 0
            // For a cross transfer, start() only prepares state and does not begin sending.
            if (!isCrossTransfer) {
                transferObject()
            }
        }
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // Set before client.cancel() so failure callbacks caused by the cancel see it and do not
        // stop the transfer again.
        canceling = true
        if (client != null) {
            client!!.cancel()
        }
        // With both a file and a message, the transfer ends as a failure of that file; otherwise
        // it ends without a failure.
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }
}
