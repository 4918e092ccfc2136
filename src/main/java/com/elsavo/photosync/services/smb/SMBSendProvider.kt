/*
 * Uploads media files to an SMB target through SMBRESTClient, with this class acting as the
 * client's own upload, progress and failure listener. start() builds the client from
 * destinationServiceConfiguration, and finishStart() then begins the run, so start must come
 * before any transfer. Each transferObjectToTarget call records the file in currentTransfer, runs
 * the base class's media operations and encryption, and then hands the file to the client. The
 * client answers through onChange, onFileUploadSuccess and onFileUploadFailure, which rely on
 * currentTransfer still naming that file. Failures with certain status codes are retried up to an
 * error limit, and the cancel paths stop the client before ending the run.
 */
package com.elsavo.photosync.services.smb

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
import java.io.IOException

import org.apache.log4j.Logger

/**
 * Send provider that transfers files to an SMB server
 *
 */
class SMBSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    /**
     * SMB API REST Client reference to use for the SMB request sessions
     */
    protected var client: SMBRESTClient? = null

    /**
     * Files stream reference
     */
    protected var fileinputStream: FileInputStream? = null

    /**
     * SMB Session to use
     */
    protected var session: String? = null

    /**
     * Array of all known SMB URLs to use
     */
    protected var urls: ArrayList<String>? = null

    /**
     * Current SMB URL to use
     */
    protected var activeURL = 0

    /**
     * Object that is sent at the moment
     */
    protected var currentTransfer: MediaFile? = null

    override val basePath: String?
        get() = null

    override fun canCreateFolders(): Boolean {
        return false
    }

    /**
     * Transfer one MediaFile to the SMB target
     *
     * @param transferFile MediaFile object to transfer to the target
     */
    override fun transferObjectToTarget(transferFile: MediaFile) {
        // isUploading is set before any check. currentTransfer is stored here because the success
        // and progress callbacks receive no MediaFile.
        isUploading = true
        Logger.getLogger("Sending").debug(PhotoSyncApp.logInfo + String.format("Transfer object %1\$s to target.", transferFile.filePath))
        currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()
        // When the conditions fail or no configuration exists, nothing more happens here and no
        // upload is started.
        if (checkTransferConditions(transferFile)) {
            val config = destinationServiceConfiguration
            if (config != null) {
                val filename = transferFile.filenameForConfiguration(config)
                var folder = ""
                // Placeholders are only replaced when a subdirectory pattern is set; otherwise an
                // empty folder is passed alongside config.targetFolder.
                if (config.subdirectories.length > 0) {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(config, transferFile)
                }
                // The steps are chained through callbacks: media operations first, then
                // encryption, then the upload. An error at either stage ends the transfer through
                // stopTransfer, using the error's message or its toString when the message is
                // null.
                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        encryptFileIfNecessary(transferFile, config, object : FileEncryptionListener {
                            override fun onSuccess() {
                                // client stays null until start() runs; in that case the ?. call
                                // skips the upload and no callback follows. The provider passes
                                // itself for both listener roles, so progress and the result come
                                // back to this class.
                                client?.uploadFileToFolder(transferFile, filename, config.targetFolder, folder, transferFile.taken, this@SMBSendProvider, this@SMBSendProvider)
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

    /**
     * Uses currentTransfer rather than the filename to find the MediaFile, so this throws if no
     * transfer was started.
     */
    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(transferFile: MediaFile, statusCode: Int, statusText: String) {
        // Every failure is reported first, whether or not it is retried afterwards, except an EIO
        // one, which skips the file and so does not end the run here.
        if (!statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        // errorCount is checked before it is incremented, so a retry still happens when it equals
        // MAX_ERROR_COUNT. Only the listed status codes are retried; any other code goes straight
        // to the stop branch.
        if (errorCount <= MAX_ERROR_COUNT && (statusCode == 78 || statusCode == 56 || statusCode == 25 || statusCode == 18 || statusCode == 0)) {
            errorCount++
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + String.format("Upload failure with error code $statusCode, $statusText for %1\$s. Retrying", transferFile.filePath ?: "file"))
            transferObject()
        } else {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + String.format("Upload failure with error code $statusCode, $statusText for %1\$s. Stopping", transferFile.filePath ?: "file"))
            // An EIO failure is only reached here once it is not retried. It is then passed to
            // handleFileUploadSuccess with an IOException, instead of stopping the run.
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(transferFile, IOException(statusText))
            } else {
                stopTransfer(transferFile, statusText)
            }
        }
    }

    /**
     * Forwards the client's percentage for currentTransfer, which transferObjectToTarget must
     * already have set.
     */
    override fun onChange(percent: Double) {
        if (sendListener != null) {
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
        }
    }

    /**
     * Start the connection to the SMB server and prepare for transfers
     */
    override fun start() {
        Logger.getLogger("Sending").info(PhotoSyncApp.logInfo + "Start SMB transfer")
        if (destinationServiceConfiguration != null) {
            // A new client is built on every start and reset before use.
            client = SMBRESTClient(destinationServiceConfiguration!!)
            client!!.reset()
            PhotoSyncApp.sending = true

            val targetFolder = destinationServiceConfiguration!!.targetFolder
            Logger.getLogger("Sending").debug(PhotoSyncApp.logInfo + "Target folder = $targetFolder. Finishing start.")
            finishStart()
        } else {
            Logger.getLogger("Sending").error(PhotoSyncApp.logInfo + "NO SMB configuration found. Transfer cannot be started.")
        }
    }

    override fun finishStart() {
        if (sendListener != null) {
            sendListener!!.onShowAdditionalInformation(resourceTranslation(R.string.preparing_sync))
        }
        val config = destinationServiceConfiguration
        if (config != null) {
            if (sendListener != null) {
                sendListener!!.onDeviceNameChange(config.configurationIdentifier)
            }
        }
        // transferCounter restarts at 0 on every start. When isCrossTransfer is true, no transfer
        // is begun here.
        transferCounter = 0
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    /**
     * The client is cancelled first. A failure is reported only when both mediaFile and message
     * are given; if either is null, the run ends without a failure.
     */
    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        if (client != null) {
            client!!.cancel()
        }
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override fun stop() {
        // No need to do anything
    }

    companion object {
        val TAG = "SMBSendProvider"
    }
}
