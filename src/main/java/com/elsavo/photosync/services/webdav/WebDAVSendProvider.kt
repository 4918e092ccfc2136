/*
 * Uploads media files to a WebDAV destination through a WebDAVRESTClient, and receives that
 * client's upload results and progress itself. start builds a fresh client from the destination
 * configuration, and finishStart resets the counter and begins transferring unless a cross
 * transfer is running. For each file, transferObjectToTarget checks conditions, resolves the
 * filename and subfolder, then runs media operations and encryption before asking the client to
 * upload. Results return through onFileUploadSuccess or onFileUploadFailure, which read the shared
 * currentTransfer set before the upload. The canceling flag decides how failures are reported.
 */
package com.elsavo.photosync.services.webdav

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

class WebDAVSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    companion object {

        val TAG = "WebDAVSendProvider"
    }

    // REST client
    protected var client: WebDAVRESTClient? = null

    protected var session: String? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    protected var fileinputStream: FileInputStream? = null

    /**
     * Set by cancelWithMessage and cleared by start; while true, upload failures are recorded but
     * never passed on as a success or a second stop.
     */
    protected var canceling = false

    /**
     * Read with !! in onFileUploadSuccess and onChange, so those callbacks must only fire after
     * transferObjectToTarget has assigned it.
     */
    protected var currentTransfer: MediaFile? = null
    private var targetFolder: String? = null

    override fun canCreateFolders(): Boolean {
        return false
    }

    override val basePath: String?
        get() = null

    override fun transferObjectToTarget(transferFile: MediaFile) {
        // The uploading flag is raised before any condition is checked.
        uploading = true
        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()

        // first check various transfer conditions
        if (checkTransferConditions(transferFile)) {

            val config = destinationServiceConfiguration ?: return

            val filename = transferFile.filenameForConfiguration(config)
            // Stays empty when no subdirectory pattern is configured; otherwise it holds the
            // pattern with this file's placeholders filled in.
            var objectId: String = ""
            // resolve the subfolder from the configured subdirectory pattern
            if (config.subdirectories.isNotEmpty()) {
                objectId = PhotoSyncPrefs.replaceSubfolderPlaceholders(config, transferFile)
            }

            performOperationsOnMediaFile(transferFile, object : SendProvider.PerformMediaFileOperationsListener {
                override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                    if (error != null) {
                        // Falls back to the error's toString when it has no message.
                        stopTransfer(transferFile, error.message ?: error.toString())
                        return
                    }
                    // A failed operation stops the transfer; otherwise encryption and then
                    // upload follow.
                    encryptFileIfNecessary(transferFile, config, object : SendProvider.FileEncryptionListener {
                        override fun onSuccess() {
                            // This provider is passed twice, as upload-result listener and as
                            // progress listener; with a null client nothing is sent and no
                            // callback arrives.
                            client?.uploadFileToFolder(
                                transferFile, filename, config.targetFolder, objectId,
                                this@WebDAVSendProvider, this@WebDAVSendProvider
                            )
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

    /**
     * The filename and status values are not used; success is reported for currentTransfer.
     */
    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // This runs before the canceling check, so it is recorded even during a cancel.
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }

        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure $statusCode, $statusText")
        // For example, statusText "EIO write" while not canceling is not recorded and goes to the
        // success path, while "403 Forbidden" is recorded and then stops the transfer.
        if (!canceling) {
            if (statusText.contains("EIO")) {
                // an EIO failure is treated as a successful upload
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        if (sendListener != null) {
            sendListener?.onUploadProgress(currentTransfer!!, percent)
        }
    }

    /**
     * Matches names case-insensitively and returns the first match, or null when nothing matches
     * or the list is empty.
     */
    private fun fileExists(f: String, filelist: ArrayList<WebDAVFile>): WebDAVFile? {
        val myArray = filelist.filter { x -> x.filename.equals(f, true) }

        if (myArray.isNotEmpty()) {
            return myArray.first()
        }

        return null
    }

    override fun start() {
        canceling = false
        if (destinationServiceConfiguration != null) {
            // Building a new client on every start keeps nothing over from an earlier run.
            client = WebDAVRESTClient(destinationServiceConfiguration!!)
            client?.apply { setUseCache(true) }
            client?.clearCache()
            client?.reset()
            // Global flag that marks a send in progress for the rest of the app.
            PhotoSyncApp.sending = true
            val config = destinationServiceConfiguration!!

            targetFolder = config.targetFolder
            finishStart()
        }
    }

    override fun finishStart() {
        sendListener?.onShowAdditionalInformation(resourceTranslation(R.string.preparing_sync))
        val config = destinationServiceConfiguration
        if (config != null) {
            sendListener?.onDeviceNameChange(config.configurationIdentifier)
        }

        // The counter restarts at zero before the first object of this run is transferred.
        transferCounter = 0

        // During a cross transfer, the transfer is not started from here.
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    override fun stop() {

    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // The flag is set before client.cancel so that any failure callback triggered by the
        // cancel already sees it.
        canceling = true

        client?.cancel()

        // A failure is reported only when both file and message are given; otherwise the run ends
        // without one.
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile!!, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        // Ends the run without naming a file or a failure message.
        cancelWithMessage(null, null)
    }

}
