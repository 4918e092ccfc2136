/*
 * Uploads media files to Box by driving a BoxRESTClient through one sync run. start() gets the
 * client for the destination configuration, turns on its caching and checks the target folder;
 * only after that check succeeds does finishStart let transfers begin. Each transferObjectToTarget
 * call checks the size limit, runs the media-file operations, encrypts the file if needed and
 * hands it to the client. The client reports back through this object's listener callbacks, which
 * read the currentTransfer set by transferObjectToTarget. The cancel and stop-without-failure
 * paths disable caching, and the canceling flag decides how later upload failures are handled.
 */
package com.elsavo.photosync.services.box

import com.elsavo.extensions.formattedFileSize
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
import org.json.JSONObject

class BoxSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    /**
     * Set by cancelWithMessage and cleared by start. While true, upload failures are logged and
     * reported, but they never stop or skip the file again.
     */
    protected var canceling: Boolean = false
    protected var fileinputStream: FileInputStream? = null
    /**
     * The file most recently passed to transferObjectToTarget. The success and progress callbacks
     * read it with !!, so they assume a transfer has already begun.
     */
    protected var currentTransfer: MediaFile? = null
    /**
     * Assigned in start. If it is still null, the encryption success callback silently uploads
     * nothing.
     */
    protected var client: BoxRESTClient? = null
    protected var session: String? = null
    protected var urls: ArrayList<String>? = null
    protected var activeURL: Int = 0
    private var isLoginRunning: Boolean = false

    /**
     * A file strictly larger than the configured maximum is logged, skipped with a translated
     * reason and rejected before the superclass checks run. For example, a 20 MB file against a 10
     * MB limit returns false, while a file of exactly 10 MB passes. Without a configuration, only
     * the superclass decides.
     */
    override fun checkTransferConditions(transferFile: MediaFile): Boolean {
        val configuration = this.destinationServiceConfiguration
        if (configuration != null) {
            val fileSize = transferFile.calculateLength()
            val maxFileSize = PhotoSyncPrefs.getLongPreference(configuration, "pref-max-upload-size")
            if (fileSize > maxFileSize) {
                val logger = Logger.getLogger(TAG)
                logger.warn(PhotoSyncApp.getLogInfo() + String.format(PhotoSyncApp.getAppContext().getResources().getString(R.string.warning_file_skipped), transferFile.filePath, configuration.configurationIdentifier, String.format(R.string.error_upload_file_too_large.resourceTranslation(), maxFileSize.formattedFileSize())))
                skipTransfer(transferFile, String.format(R.string.error_upload_file_too_large.resourceTranslation(), maxFileSize.formattedFileSize()))
                return false
            }
        }
        return super.checkTransferConditions(transferFile)
    }

    override fun transferObjectToTarget(transferFile: MediaFile) {
        // These fields are set before the condition check, so they are updated even for a file
        // that is then skipped.
        this.uploading = true
        this.currentTransfer = transferFile
        if (this.sendListener != null) {
            this.sendListener!!.onHideAdditionalInformation()
        }
        if (this.checkTransferConditions(transferFile)) {
            val configuration = this.destinationServiceConfiguration
            if (configuration != null) {
                val filename = transferFile.filenameForConfiguration(configuration)
                var folders = ArrayList<String>()
                // Subfolders are built only when the subdirectories template is non-empty. Its
                // placeholders are filled from this file and the result is split into folder
                // names; otherwise the list stays empty.
                if (this.destinationServiceConfiguration!!.subdirectories.length > 0) {
                    folders = PhotoSyncPrefs.getFoldersFromPathString(PhotoSyncPrefs.replaceSubfolderPlaceholders(configuration, transferFile))
                }
                this.performOperationsOnMediaFile(transferFile, object : SendProvider.PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            // Falls back to the error's toString when it carries no message.
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        this@BoxSendProvider.encryptFileIfNecessary(transferFile, configuration, object : SendProvider.FileEncryptionListener {
                            override fun onSuccess() {
                                if (this@BoxSendProvider.client != null) {
                                    // The provider passes itself as both the upload listener and
                                    // the progress listener. Results therefore arrive in
                                    // onFileUploadSuccess, onFileUploadFailure and onChange.
                                    this@BoxSendProvider.client!!.uploadFileToFolder(transferFile, filename, configuration.targetFolder, folders, transferFile.taken, this@BoxSendProvider, this@BoxSendProvider, this@BoxSendProvider.sendListener)
                                }
                            }

                            // A failed encryption is logged, and the transfer then stops without
                            // uploading the file.
                            override fun onError(message: String) {
                                val logger = Logger.getLogger("Sending")
                                logger.error(PhotoSyncApp.getLogInfo() + "Error encrypting " + transferFile.filePath + ": " + message)
                                this@BoxSendProvider.stopTransfer(transferFile, message)
                            }
                        })
                    }
                })
            }
        }
    }

    /**
     * The arguments are ignored; success is always reported for currentTransfer.
     */
    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        this.handleFileUploadSuccess(this.currentTransfer!!)
    }

    /**
     * Non-EIO failures, and any failure during a cancel, are reported for currentTransfer. Every
     * failure is logged with its status code and text.
     */
    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (this.canceling || !statusText.contains("EIO")) {
            this.handleFileUploadFailure(this.currentTransfer, statusCode, statusText)
        }
        val logger = Logger.getLogger(TAG)
        logger.error(PhotoSyncApp.getLogInfo() + "Upload failure " + statusCode + ", " + statusText)
        // During a cancel nothing more is stopped, because cancelWithMessage has already stopped
        // the transfer.
        if (!this.canceling) {
            if (statusText.contains("EIO")) {
                // The file is recorded through the success handler with the IOException attached,
                // so the run continues with the next file.
                this.handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                this.stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        if (this.sendListener != null) {
            this.sendListener!!.onUploadProgress(this.currentTransfer!!, percent)
        }
    }

    private fun fileExists(f: String, filelist: ArrayList<BoxFile>): BoxFile? {
        val matchingEntries = ArrayList<BoxFile>()
        for (file in filelist) {
            if (file.filename.equals(f, true)) {
                matchingEntries.add(file)
            }
        }
        if (matchingEntries.size > 0) {
            return matchingEntries.get(0)
        } else {
            return null
        }
    }

    override fun start() {
        // The flag is cleared so that failures in this new run are handled normally again.
        this.canceling = false
        if (this.sendListener != null) {
            val text = PhotoSyncApp.getAppContext().getResources().getString(R.string.preparing_sync)
            this.sendListener!!.onShowAdditionalInformation(text)
        }
        if (this.destinationServiceConfiguration != null) {
            this.client = BoxRESTClient.getInstance(this.destinationServiceConfiguration!!)
            client?.enableCaching()

            // The app is marked as sending before the folder check finishes, so both the success
            // and failure callbacks run with it set.
            PhotoSyncApp.setSending(true)
            if (client != null) {
                client!!.checkFolder(this.destinationServiceConfiguration!!.targetFolder, object : BoxRESTClient.CheckFolderListener {
                    override fun onCheckFolderSuccess(result: JSONObject) {
                        this@BoxSendProvider.finishStart()
                    }

                    override fun onCheckFolderFailure(statusCode: Int, statusText: String) {
                        // A 401 is read as expired authorization and asks the user to reauthorize.
                        // Any other status is treated as a missing target folder. Both stop the
                        // run with no file attached.
                        if (statusCode == 401) {
                            this@BoxSendProvider.stopTransfer(null, PhotoSyncApp.getResources().getString(R.string.authorization_failure_reauthorize))
                        } else {
                            this@BoxSendProvider.stopTransfer(null, PhotoSyncApp.getResources().getString(R.string.no_target_folder))
                        }
                    }
                })
            }
        }
    }

    override fun stop() {
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // The flag is set before the client is cancelled, so failure callbacks caused by the
        // cancel see it.
        this.canceling = true
        if (this.client != null) {
            this.client!!.cancel()
        }
        // A failing stop needs both a file and a message. Otherwise the run ends without failure,
        // which through the override below also disables caching.
        if (mediaFile != null && message != null) {
            this.stopTransfer(mediaFile, message)
        } else {
            this.stopTransferWithoutFailure()
        }
        this.client?.disableCaching()
    }

    override fun cancel() {
        this.cancelWithMessage(null, null)
    }

    /**
     * Returns null.
     */
    override val basePath: String?
        get() = null

    override fun stopTransferWithoutFailure() {
        this.client?.disableCaching()
        super.stopTransferWithoutFailure()
    }

    override fun canCreateFolders(): Boolean {
        // Always false.
        return false
    }

    companion object {
        /**
         * Logger name for size warnings and upload failures; encryption errors log under "Sending"
         * instead.
         */
        val TAG = "BoxSendProvider"
    }
}
