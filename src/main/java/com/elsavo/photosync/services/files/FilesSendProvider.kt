/*
 * Uploads media files to a configured destination through a FilesRESTClient and reports progress
 * and results to the send listener. start builds the client from the destination configuration and
 * calls finishStart, which resets the counter and, unless this is a cross transfer, calls
 * transferObject. For each file, transferObjectToTarget checks the transfer conditions, runs the
 * media operations, encrypts the file if needed and then uploads it. The client reports back
 * through onChange for progress and through onFileUploadSuccess or onFileUploadFailure.
 * currentTransfer holds the file being sent and is read by those callbacks, so it is set before
 * the upload begins.
 */
package com.elsavo.photosync.services.files

import com.elsavo.extensions.resourceTranslation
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

import org.apache.log4j.Logger

class FilesSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    protected var client: FilesRESTClient? = null
    protected var session: String? = null

    /**
     * Set in transferObjectToTarget and dereferenced with !! in onFileUploadSuccess and onChange,
     * so those callbacks throw if no transfer has set it.
     */
    protected var currentTransfer: MediaFile? = null
    protected var fileinputStream: FileInputStream? = null
    protected var urls: ArrayList<String>? = null

    protected var activeURL = 0
    override fun start() {
        Logger.getLogger("Sending").info(PhotoSyncApp.logInfo + "Start SMB transfer")
        // Without a configuration this only logs; no client is created, the sending flag is left
        // as it was and nothing is transferred.
        if (destinationServiceConfiguration != null) {
            client = FilesRESTClient(destinationServiceConfiguration!!)
            PhotoSyncApp.sending = true
            val targetFolder = destinationServiceConfiguration!!.targetFolder
            Logger.getLogger("Sending").debug(PhotoSyncApp.logInfo + "Target folder = " + targetFolder + ". Finishing start.")
            finishStart()
        } else {
            Logger.getLogger("Sending").error(PhotoSyncApp.logInfo + "NO SMB configuration found. Transfer cannot be started.")
        }
    }

    override fun finishStart() {
        if (sendListener != null) {
            sendListener!!.onShowAdditionalInformation(resourceTranslation(R.string.preparing_sync))
        }
        destinationServiceConfiguration?.let {
            if (sendListener != null) {
                sendListener!!.onDeviceNameChange(it.configurationIdentifier)
            }
        }
        // Reset before the first transferObject call so each run counts from zero.
        transferCounter = 0
        // When isCrossTransfer is true, finishStart does not start any transfer.
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    override fun stop() {
        //Implementation not necessary
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // The client is cancelled first. The transfer ends as a failure only when both a file and
        // a message are given, and cancel() passes nulls, so it never does.
        client?.cancel()
        if(mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        Logger.getLogger("Sending").debug(PhotoSyncApp.logInfo + "Transfer object " + transferFile.filePath + " to target.")
        currentTransfer = transferFile
        if (sendListener != null) {
            sendListener!!.onHideAdditionalInformation()
        }
        if (checkTransferConditions(transferFile)) {
            destinationServiceConfiguration?.let { config ->
                val filename = transferFile.filenameForConfiguration(config)

                var folder = ""
                // An empty subdirectories setting leaves folder as the empty string. Otherwise the
                // placeholders are resolved for this file.
                if (config.subdirectories.length > 0) {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(config, transferFile)
                }
                // The steps run as a chain: media operations, then encryption, then upload. An
                // error at any step stops the transfer with its message, and nothing is uploaded.
                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        encryptFileIfNecessary(transferFile, config, object : FileEncryptionListener {
                            override fun onSuccess() {
                                // This provider is passed as both the upload-result listener and
                                // the progress listener.
                                client?.uploadFileToFolder(transferFile, filename, config.targetFolder, folder, transferFile.taken, this@FilesSendProvider, this@FilesSendProvider)
                            }

                            override fun onError(message: String) {
                                Logger.getLogger("Sending").error(PhotoSyncApp.logInfo + "Error encrypting " + transferFile.filePath + ": " + message)
                                stopTransfer(transferFile, message)
                            }

                        })
                    }
                })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // Failure handling uses currentTransfer, not the mediaFile argument.
        handleFileUploadFailure(currentTransfer, statusCode, statusText)
        // The check runs before the increment. With a limit of 3, failures at errorCount 0 through
        // 3 are retried, which is four retries, and the fifth failure stops the transfer.
        if (errorCount <= SendProvider.MAX_ERROR_COUNT) {
            errorCount++
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + String.format("Upload failure with error code " + statusCode + ", " + statusText + " for %1\$s. Retrying", mediaFile.filePath ?: "file"))
            transferObject()
        } else {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + String.format("Upload failure with error code " + statusCode + ", " + statusText + " for %1\$s. Stopping", mediaFile.filePath ?: "file"))
            stopTransfer(mediaFile, statusText)
        }
    }

    /**
     * A null base path and a false canCreateFolders tell the caller that this destination has no
     * browsable root and cannot create folders.
     */
    override val basePath : String?
        get() = null

    override fun canCreateFolders() : Boolean {
        return false
    }

    override fun onChange(percent: Double) {
        if (sendListener != null) {
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
        }
    }

    companion object {
        val TAG = "FilesSendProvider"
    }
}
