/*
 * Sends media files to a Flickr photoset through a shared FlickrRESTClient and reports progress
 * and outcomes back to the SendProvider base. start() takes the client for the destination
 * configuration, resets it and checks the target photoset. Only a successful check calls
 * finishStart(); a failed one stops the run or lets the user pick another target. Each file then
 * goes through transferObjectToTarget, which runs the base class's media operations and then hands
 * the file to the client, with this object listening for completion and byte progress. The
 * canceling flag set by cancelWithMessage changes how upload failures are routed.
 */
package com.elsavo.photosync.services.flickr

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.apache.log4j.Logger

class FlickrSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener,
    ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    /**
     * Assigned in start() from FlickrRESTClient.getInstance; until then the safe calls in
     * transferObjectToTarget and cancelWithMessage do nothing.
     */
    protected var client: FlickrRESTClient? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    /**
     * Set by cancelWithMessage and cleared by start(); while true, every failure goes to
     * handleFileUploadFailure and the stop branch neither stops nor skips the file.
     */
    protected var canceling = false
    protected var session: String? = null
    /**
     * The file whose upload is in flight, set at the start of each transferObjectToTarget;
     * onFileUploadSuccess and onChange read it because they receive no MediaFile.
     */
    protected var currentTransfer: MediaFile? = null
    protected var fileinputStream: FileInputStream? = null
    private var isLoginRunning = false

    /**
     * Any non-null configuration has its target PhotoSyncService marked as not supporting RAW
     * before it is stored; null is stored unchanged.
     */
    override var destinationServiceConfiguration: ServiceConfiguration?
        get() = super.destinationServiceConfiguration
        set(serviceConfiguration) {
            if (serviceConfiguration != null) {
                (serviceConfiguration.service.target as PhotoSyncService).supportsRAW = false
            }
            super.destinationServiceConfiguration = serviceConfiguration
        }

    /**
     * Returns without starting an upload when checkTransferConditions fails or no destination
     * configuration is set. The remote filename is taken from that configuration before any media
     * operations run.
     */
    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()

        if (!checkTransferConditions(transferFile)) return

        val config = destinationServiceConfiguration ?: return

        val remoteFile: String = transferFile.filenameForConfiguration(config)

        performOperationsOnMediaFile(
            transferFile,
            object : SendProvider.PerformMediaFileOperationsListener {
                override fun onOperationsPerformed(
                    performedOperations: List<Int>,
                    result: File?,
                    error: Error?
                ) {
                    // An error from the media operations is logged and stops the transfer with the
                    // error's message, or its string form when the message is null.
                    if (error != null) {
                        Logger.getLogger("Sending")
                            .error(PhotoSyncApp.logInfo + "Error processing " + transferFile.filePath + ": " + error.toString())

                        this@FlickrSendProvider.stopTransfer(transferFile, error.message ?: error.toString())
                        return
                    }
                    val mediaFile: MediaFile = transferFile
                    // The processed result file is not passed on; the original transferFile is
                    // uploaded with an empty list, its taken date and the current caption.
                    client?.uploadFileToFolder(
                        mediaFile,
                        remoteFile,
                        config.targetFolder,
                        ArrayList(),
                        transferFile.taken,
                        currentCaption,
                        this@FlickrSendProvider,
                        this@FlickrSendProvider,
                        sendListener
                    )
                }
            })

    }

    //Upload listener methods
    override fun onFileUploadSuccess(
        filename: String,
        statusCode: Int,
        statusText: String
    ) {
        // The filename and status are ignored; success is always reported for currentTransfer.
        handleFileUploadSuccess(currentTransfer!!)
    }

    /**
     * For example, with statusCode -2, text "timeout", canceling false and errorCount below
     * MAX_ERROR_COUNT, handleFileUploadFailure is called, errorCount rises by one and
     * transferObject() starts the upload again.
     */
    override fun onFileUploadFailure(
        mediaFile: MediaFile,
        statusCode: Int,
        statusText: String
    ) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }

        //Sometimes uploading fails, retry in this case
        if (errorCount <= MAX_ERROR_COUNT && (statusCode == -1 || statusCode == -2 || statusCode == -3)) {
            errorCount++
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + String.format(
                    "Upload failure with error code " + statusCode + ", " + statusText + " for %1\$s. Retrying",
                    if (mediaFile.filePath != null) mediaFile.filePath else "file"
                )
            )
            transferObject()
        } else {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + String.format(
                    "Upload failure with error code " + statusCode + ", " + statusText + " for %1\$s. Stopping",
                    if (mediaFile.filePath != null) mediaFile.filePath else "file"
                )
            )
            // During a cancel nothing more happens here. Otherwise an EIO text is reported as a
            // success carrying an IOException so the run moves on, and any other text stops the
            // transfer.
            if (!canceling) {
                if (statusText.contains("EIO")) {
                    handleFileUploadSuccess(mediaFile, IOException(statusText))
                } else {
                    stopTransfer(mediaFile, statusText)
                }
            }
        }
    }

    /**
     * Progress is forwarded only when a listener is set.
     */
    override fun onChange(percent: Double) {
        if (sendListener != null) {
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
        }
    }

    /**
     * Returns the first entry whose filename matches ignoring case, or null when none does.
     */
    private fun fileExists(f: String, filelist: ArrayList<FlickrFile>): FlickrFile? {
        return filelist.find { flickrFile ->
                flickrFile.filename.equals(f, ignoreCase = true)
        }
    }

    override fun canCreateFolders(): Boolean {
        return false
    }

    override val basePath: String?
        get() = null

    /**
     * Clears canceling and shows the preparing message; without a destination configuration it
     * returns before creating the client or setting PhotoSyncApp.sending.
     */
    override fun start() {
        canceling = false

        if (sendListener != null) {
            sendListener!!.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.preparing_sync))
        }

        val serviceConfig = destinationServiceConfiguration ?: return

        client = FlickrRESTClient.getInstance(serviceConfig)
        client?.reset()

        PhotoSyncApp.sending = true

        // The photoset check gates the run: finishStart() runs only from its success callback.
        client?.photosetInfo(serviceConfig.targetFolder, object: FlickrRESTClient.PhotosetInfoListener {
            override fun onPhotosetInfoSuccess(info: PhotosetInfo?) {
                finishStart()
            }

            override fun onPhotosetInfoFailure(statusCode: Int, statusText: String) {
                // Status 98 is handled as an authorization failure. With a sendActivity the user
                // is asked to re-authorize; without one the no-target-folder message is used. Both
                // stop with no file.
                if (statusCode == 98) {
                    //We need to re-authorize
                    if (sendActivity != null) {
                        val error =
                            PhotoSyncApp.getResources()
                                .getString(R.string.authorization_failure_reauthorize)
                        stopTransfer(null, error)
                    } else {
                        val error =
                            PhotoSyncApp.getResources().getString(R.string.no_target_folder)
                        stopTransfer(null, error)
                    }
                    return
                }

                //We give the user a chance to select another one
                if (sendActivity != null) {
                    PhotoSyncApp.setActiveServiceConfiguration(destinationServiceConfiguration)
                    selectBeforeTransfer()
                } else {
                    val error = PhotoSyncApp.getResources().getString(R.string.no_target_folder)
                    stopTransfer(null, error)
                }
            }
        })
    }

    /**
     * The flag is set before client.cancel(), so failure callbacks that the cancel causes already
     * see it. A message is shown only when both the file and the message are non-null.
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

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override fun stop() {
    }

    companion object {
        /**
         * Logger name used by the upload failure messages.
         */
        val TAG: String = "FlickrSendProvider"
    }
}
