/*
 * Uploads media files to TeraCLOUD and listens for its own REST client's upload and progress
 * callbacks. start builds a new client and clears its cache, and finishStart resets the counter
 * and calls transferObject. Each transferObjectToTarget runs the media file operations, then
 * uploads into the target folder plus the expanded subfolder path. Results come back through
 * onFileUploadSuccess and onFileUploadFailure, and onChange forwards progress, all tied to
 * currentTransfer. The canceling flag is set by cancelWithMessage and cleared by start, and it
 * decides how a failure is handled.
 */
package com.elsavo.photosync.services.teracloud

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.services.webdav.WebDAVFile
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.log4j.Logger

class TeraCLOUDSendProvider: SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    protected var client: TeraCLOUDRESTClient? = null
    /**
     * File of the upload in flight; success and progress callbacks report against it rather than a
     * passed file, so it is set before the upload begins.
     */
    protected var currentTransfer: MediaFile? = null
    protected var session: String? = null
    protected var activeURL: Int = 0
    protected var urls: ArrayList<String>? = null
    protected var fileinputStream: FileInputStream? = null
    /**
     * While true, an upload failure is only reported: it neither skips the file nor stops the run.
     */
    protected var canceling: Boolean = false
    private var targetFolder: String? = null

    override fun transferObjectToTarget(transferFile: MediaFile) {
        isUploading = true;

        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()
        if (!checkTransferConditions(transferFile)) {
            return
        }

        val config = destinationServiceConfiguration ?: return

        // Without a client, which start creates, the attempt ends here without reporting anything.
        if (client == null) return

        val filename = transferFile.filenameForConfiguration(config)

        // Format subfolders
        var folder = ""
        // With no subdirectories configured, folder stays an empty string and is passed as is to
        // the upload.
        if(config.subdirectories.isNotEmpty()) {
            folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(config, transferFile)
        }

        performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
            override fun onOperationsPerformed(
                performedOperations: List<Int>,
                result: File?,
                error: Error?
            ) {
                // A failed operation stops this file's transfer with the error message, or the
                // error's string form when the message is null.
                if (error != null) {
                    stopTransfer(transferFile, error.message ?: error.toString())
                    return
                }
                // The client is read again here, it may have changed while the operations ran
                this@TeraCLOUDSendProvider.client?.uploadFileToFolder(transferFile, filename, config.targetFolder, folder,
                    this@TeraCLOUDSendProvider,  this@TeraCLOUDSendProvider)
            }
        })

    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        currentTransfer?.let { handleFileUploadSuccess(it) }
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)
        // Example: text containing EIO while not canceling sends no failure report, counts the
        // file as a success with an IOException attached, and the run goes on. Any other text
        // stops the run, and while canceling the failure is only reported.
        if (!canceling) {
            if (statusText.contains("EIO")) { // If we get an IO error, just skip the upload
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        currentTransfer?.let { sendListener?.onUploadProgress(it, percent) }
    }

    /**
     * Matches names ignoring case and returns the first match, or null when none match.
     */
    private fun fileExists(f: String, filelist:ArrayList<WebDAVFile>): WebDAVFile? {
        return filelist.filter { it.filename.equals(f, ignoreCase = true) }.firstOrNull()
    }

    override val basePath: String?
        get() = null

    override fun start() {
        canceling = false

        val config = destinationServiceConfiguration ?: return

        // A new client for each run drops the previous run's state; caching is turned on and then
        // cleared, so lookups start empty.
        client = TeraCLOUDRESTClient(config).apply {
            setUseCache(true)
        }

        client?.clearCache()
        client?.reset()

        PhotoSyncApp.sending = true

        targetFolder = config.targetFolder

        finishStart()
    }

    override fun finishStart() {
        sendListener?.onShowAdditionalInformation(R.string.preparing_sync.resourceTranslation())

        val config = destinationServiceConfiguration

        if (config != null) {
            sendListener?.onDeviceNameChange(config.configurationIdentifier)
        }
        // Reset before transferObject so each run counts from zero.
        transferCounter = 0

        // In a cross transfer the upload loop is not started here.
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    override fun canCreateFolders(): Boolean {
        return false
    }

    override fun stop() {

    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        canceling = true

        // The client is cancelled before the stop is reported. Passing both a file and a message
        // reports a failure for that file; otherwise the run ends without one.
        client?.cancel()

        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    companion object {
        val TAG: String = "TeraCLOUDSendProvider"
    }


}
