/*
 * Uploads media files to a PhotoPrism destination through a PhotoPrismRESTClient that start builds
 * with a cleared cache, after which finishStart resets the counter and begins transferring unless
 * this is a cross transfer. Each file first goes through the configured media operations, and only
 * their callback hands it to the client, with this provider acting as both the result listener and
 * the progress listener. currentTransfer is the file that progress and success callbacks report
 * on. canceling keeps an upload failure that arrives after a cancel from calling stopTransfer.
 */
package com.elsavo.photosync.services.photoprism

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

class PhotoPrismSendProvider: SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    /**
     * Created in start; while it is null, transferObjectToTarget starts no upload.
     */
    protected var client: PhotoPrismRESTClient? = null
    protected var session: String? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    protected var fileinputStream: FileInputStream? = null
    /**
     * Set by cancelWithMessage and cleared only by start.
     */
    protected var canceling = false
    private var targetFolder: String? = null
    /**
     * Replaced on every transferObjectToTarget call; onChange, onFileUploadSuccess and
     * onFileUploadFailure all read it rather than the callback's own file.
     */
    protected var currentTransfer: MediaFile? = null


    override fun transferObjectToTarget(transferFile: MediaFile) {
        setUploading(true)
        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()

        if (checkTransferConditions(transferFile)) {
            val config = destinationServiceConfiguration ?: return
            if (client != null) {

                // Stays empty when no subdirectory pattern is configured; otherwise the pattern's
                // placeholders are filled in from the file.
                var folder: String? = ""
                val filename = transferFile.filenameForConfiguration(config)
                if (config.subdirectories.length > 0) {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(config, transferFile)
                }

                // Apply the configured media operations first, then upload the file
                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        // A failed media operation stops this file using the error's message, or
                        // its toString when the message is null.
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        // The provider is passed twice, once for the upload result and once for
                        // byte progress.
                        client?.uploadFileToFolder(transferFile, filename, config.targetFolder, folder, this@PhotoPrismSendProvider, this@PhotoPrismSendProvider)
                    } // onOperationsPerformed()
                }) // performOperationsOnMediaFile()
            } // if client
        } // if checkTransferConditions
    } // transferObjectToTarget()


    override fun start() {
        canceling = false
        destinationServiceConfiguration?.let { config ->
            client = PhotoPrismRESTClient(config).apply {
                setUseCache(true)
                clearCache()
                reset()
            }

            PhotoSyncApp.sending = true

            targetFolder = config.targetFolder

            finishStart()
        }
    }

    override fun finishStart() {
        sendListener?.onShowAdditionalInformation(resourceTranslation(R.string.preparing_sync))

        destinationServiceConfiguration?.let { config ->
            sendListener?.onDeviceNameChange(config.configurationIdentifier)
        }

        // Restarted at zero for each run, because finishStart is reached only through start.
        transferCounter = 0

        // Start transferring files
        if (!isCrossTransfer)
            transferObject()
    } // finishStart()

    override fun cancel() {
        cancelWithMessage(null, null)
    } // cancel()

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        canceling = true

        client?.cancel()

        // cancel passes two nulls, so a plain cancel always ends without recording a failure.
        if (mediaFile == null || message == null)
            stopTransferWithoutFailure()
        else
            stopTransfer(mediaFile, message)
    } // cancelWithMessage()

    override fun stop() {

    } // stop()

    override fun onChange(percent: Double) {
        currentTransfer?.let { transfer -> sendListener?.onUploadProgress(transfer, percent) }

    } // onChange()

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        currentTransfer?.let { handleFileUploadSuccess(it) }
    } // onFileUploadSuccess()

    /**
     * Without a cancel, an EIO failure skips the failure handler and goes to the success handler
     * with an IOException, while any other failure runs the failure handler and then stopTransfer.
     * After a cancel, every failure runs only the failure handler. The failure handler gets
     * currentTransfer, but stopTransfer gets the callback's mediaFile.
     */
    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }

        // Writing error to the log file
        val log: Logger = Logger.getLogger(TAG)
        log.error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)

        // Stop transfer if the transfer wasn't initiated by a cancel() method call
        if (!canceling) {
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    } // onFileUploadFailure()

    /**
     * Returns the first name that matches case-insensitively, so "IMG.jpg" matches "img.JPG", and
     * returns null when nothing matches.
     */
    private fun fileExists(f: String, filelist: ArrayList<WebDAVFile>): WebDAVFile? {
        val matched_files = filelist.filter { it.filename.equals(f, ignoreCase = true) }
        return matched_files.getOrNull(0)
    }

    /**
     * This destination never reports that it can create folders.
     */
    override fun canCreateFolders(): Boolean {
        return false
    }

    /**
     * No base path is given for this destination.
     */
    override val basePath: String?
        get() = null
    companion object {
        val TAG = "PhotoPrismSendProvider"
    }
}
