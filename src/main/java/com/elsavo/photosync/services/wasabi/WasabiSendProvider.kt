/*
 * Uploads media files to Wasabi, one file at a time. transferObjectToTarget records the file as
 * currentTransfer, runs the base class's media file operations, and then passes the file to the
 * WasabiRESTClient with this provider as both the upload and the progress listener. The client's
 * success, failure and progress callbacks all read currentTransfer. start() must run first,
 * because it creates the client that every upload goes through. cancelWithMessage sets the
 * canceling flag, which onFileUploadFailure uses to decide between ending the run and moving on.
 */
package com.elsavo.photosync.services.wasabi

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
import java.util.ArrayList
import org.apache.log4j.Logger

/**
 * Wasabi SendProvider, uploading media files through the WasabiRESTClient.
 */
class WasabiSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    /**
     * Stays null until start() runs, and every call through it uses ?., so an upload attempted
     * before start() does nothing.
     */
    protected var client: WasabiRESTClient? = null
    protected var session: String? = null
    protected var activeURL: Int = 0
    protected var urls: ArrayList<String>? = null
    /**
     * Set by cancelWithMessage and cleared by start(); onFileUploadFailure uses it to choose which
     * failure path to take.
     */
    protected var canceling: Boolean = false
    protected var fileinputStream: FileInputStream? = null
    /**
     * Replaced at the start of each transferObjectToTarget; the success and progress callbacks
     * report against this file, not against their own arguments.
     */
    protected var currentTransfer: MediaFile? = null

    override fun transferObjectToTarget(transferFile: MediaFile) {

        uploading = true
        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()

        if (!super.checkTransferConditions(transferFile)) {
            return
        }

        val destinationConfiguration = this.destinationServiceConfiguration ?: return

        var filename = transferFile.filenameForConfiguration(destinationConfiguration)

        var subfolderString = ""
        // Placeholders are only resolved when subdirectories are configured; otherwise the upload
        // goes to the target folder with an empty subfolder.
        if (destinationConfiguration.subdirectories.length > 0) {
            subfolderString = PhotoSyncPrefs.replaceSubfolderPlaceholders(destinationConfiguration, transferFile)
        }
        // The upload starts only after the operations finish, and it sends the original
        // transferFile; a reported error stops the transfer with the error's message, or its
        // toString when the message is null.
        performOperationsOnMediaFile(transferFile, object : SendProvider.PerformMediaFileOperationsListener {
            override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                if (error != null) {
                    stopTransfer(transferFile, error.message ?: error.toString())
                    return
                }
                client?.uploadFileToFolder(transferFile, filename, destinationConfiguration.targetFolder, subfolderString, transferFile.taken, this@WasabiSendProvider, this@WasabiSendProvider)
            }
        })
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        if (currentTransfer != null) {
            handleFileUploadSuccess(currentTransfer!!)
        }
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)

        // The three cases: while canceling, the failure is reported and nothing more happens;
        // outside a cancel, a status text containing "EIO" counts as success with an IOException
        // attached; any other text reports the failure and stops the transfer.
        if (!canceling) {
            if (statusText.contains("EIO")) {
                // Single files failing with EIO are treated as ok and the transfer goes on
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        if (currentTransfer != null && sendListener != null)
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
    }

    override fun start() {
        canceling = false
        val destinationConfiguration = this.destinationServiceConfiguration ?: return

        // The client comes from the current destination configuration, so a new start() picks up a
        // changed configuration.
        client = WasabiRESTClient.getInstance(destinationConfiguration)

        PhotoSyncApp.sending = true

        val context = PhotoSyncApp.getAppContext()
        sendListener?.onShowAdditionalInformation(context.getResources().getString(R.string.preparing_sync))
        sendListener?.onDeviceNameChange(destinationConfiguration.configurationIdentifier)
        // Resets the count for the new run.
        transferCounter = 0

        // For a cross transfer, start() only prepares the client and does not begin the first
        // upload.
        if (!this.isCrossTransfer) {
            transferObject()
        }
    }



    override fun stop() {
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // The flag is set before the client is cancelled, so any failure callback caused by the
        // cancel takes the canceling path and skips stopTransfer.
        canceling = true
        client?.cancel()
        // If either value is missing, the run ends without a failure; only when both are given is
        // it stopped with the message.
        if (mediaFile == null || message == null) {
            super.stopTransferWithoutFailure()
        } else {
            super.stopTransfer(mediaFile, message)
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override val basePath: String
        get() = ""

    override fun canCreateFolders(): Boolean {
        return false
    }


    companion object {
        val TAG = "WasabiSendProvider"
    }
}
