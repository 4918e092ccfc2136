/*
 * Sends media files to a Google Drive folder through GoogleDriveRESTClient, acting as its own
 * upload and progress listener. start looks up the configured target folder first and only calls
 * finishStart when that lookup succeeds and the folder is not trashed; otherwise it launches an
 * auth recovery intent, asks the user to choose a target, or stops. transferObjectToTarget then
 * runs media operations, optional encryption and the upload, each inside the previous step's
 * callback. It records the file in currentTransfer so the success and progress callbacks can refer
 * to it. The canceling flag, set by cancelWithMessage and cleared by start, decides how later
 * upload failures are handled.
 */
package com.elsavo.photosync.services.googledrive

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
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

class GoogleDriveSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    protected var client: GoogleDriveRESTClient? = null
    protected var session: String? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    /**
     * While true, a failed upload is reported and logged but never stops the transfer again or
     * counts as success.
     */
    protected var canceling = false
    protected var fileinputStream: FileInputStream? = null
    /**
     * Holds the file from the latest transferObjectToTarget call; onFileUploadSuccess and onChange
     * read it with !!, so they must not fire before a transfer has begun.
     */
    protected var currentTransfer: MediaFile? = null

    override fun start() {
        canceling = false

        if (sendListener != null) sendListener?.onShowAdditionalInformation(PhotoSyncApp.appContext.resources.getString(R.string.preparing_sync))
        val config = destinationServiceConfiguration

        if (config != null) {
            // The client is fetched for this configuration and reset at the start of every run,
            // before the folder lookup.
            client = GoogleDriveRESTClient.getInstance(config)
            client?.reset()

            PhotoSyncApp.sending = true

            // The transfer only proceeds through finishStart, reached from the success callback of
            // this lookup.
            client?.get(this.destinationServiceConfiguration!!.targetFolder, object : GoogleDriveRESTClient.GoogleDriveGetListener {
                override fun onGetSuccess(folderinfo: com.google.api.services.drive.model.File?) {
                    // A trashed folder counts as missing: with an activity the configuration is
                    // made active so the user can pick another target; without one the run stops
                    // with no file to blame.
                    if (folderinfo != null && folderinfo.trashed) {
                        if (sendActivity != null) {
                            PhotoSyncApp.activeServiceConfiguration = destinationServiceConfiguration
                            selectBeforeTransfer()
                        }
                        else {
                            stopTransfer(null, PhotoSyncApp.resources.getString(R.string.no_target_folder))
                        }
                    }
                    else
                    {
                        finishStart()
                    }
                }

                override fun onGetFailure(e: Exception) {
                    // The check compares exact classes, so only UserRecoverableAuthIOException
                    // itself launches its recovery intent; any other failure, including
                    // subclasses, falls through to target selection or stopping.
                    if (sendActivity != null && e.javaClass == UserRecoverableAuthIOException::class.java) {
                        sendActivity!!.startActivity((e as UserRecoverableAuthIOException).intent)
                    }
                    else
                    {
                        if (sendActivity != null) {
                            PhotoSyncApp.activeServiceConfiguration = destinationServiceConfiguration
                            selectBeforeTransfer()
                        }
                        else
                        {
                            stopTransfer(null, PhotoSyncApp.resources.getString(R.string.no_target_folder))
                        }
                    }
                }
            })
        }
    }

    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        currentTransfer = transferFile

        if (sendListener != null) sendListener?.onHideAdditionalInformation()
        // If checkTransferConditions rejects the file, the method returns with uploading already
        // set.
        if (!checkTransferConditions(transferFile)) return
        val configuration = destinationServiceConfiguration ?: return
        var filename = transferFile.filenameForConfiguration(configuration)
        var subfolderpath: ArrayList<String?> = ArrayList()
        // With no subdirectory pattern, the client receives an empty subfolder list.
        if (configuration.subdirectories.length > 0) {
            val subfolder = PhotoSyncPrefs.replaceSubfolderPlaceholders(configuration, transferFile)
            subfolderpath = ArrayList(PhotoSyncPrefs.getFoldersFromPathString(subfolder))
        }
        // An error from the media operations or from encryption stops the transfer with this file,
        // and the upload is never started.
        performOperationsOnMediaFile(transferFile, object: PerformMediaFileOperationsListener {
            override fun onOperationsPerformed(performedOperations: List<Int>, outputFile: File?, errorMessage: Error?) {
                if (errorMessage != null) {
                    stopTransfer(transferFile, errorMessage.message ?: errorMessage.toString())
                    return
                }
                encryptFileIfNecessary(
                    transferFile,
                    configuration,
                    object : FileEncryptionListener {
                        override fun onSuccess() {
                            // The provider is passed twice, as upload-result listener and as
                            // progress listener, so onFileUploadSuccess, onFileUploadFailure and
                            // onChange get this upload's events.
                            client?.uploadFileToFolder(
                                transferFile,
                                filename,
                                configuration.targetFolder,
                                subfolderpath,
                                transferFile.taken,
                                this@GoogleDriveSendProvider,
                                this@GoogleDriveSendProvider,
                                sendListener
                            )
                        }

                        override fun onError(message: String) {
                            Logger.getLogger("Sending")
                                .error(PhotoSyncApp.logInfo + "Error encrypting " + transferFile.filePath + ": " + message)
                            stopTransfer(transferFile, message)
                        }
                    }
                )
            }
        })
    }

    override val basePath: String?
        get() = null

    private fun fileExists(f: String, filelist: ArrayList<GoogleDriveFile>): GoogleDriveFile? {
        return filelist.filter { it.filename.equals(f, ignoreCase = true)
        }.firstOrNull()
    }

    override fun stop() {

    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // The filename argument is ignored; success is credited to currentTransfer.
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG)
            .error(PhotoSyncApp.logInfo + "Upload failure $statusCode, $statusText")

        // For example, statusText "write failed: EIO" while not canceling skips
        // handleFileUploadFailure, is logged, and reaches handleFileUploadSuccess with an
        // IOException. By contrast, "403 Forbidden" is reported as a failure and then stops the
        // transfer with the mediaFile argument. While canceling, only the failure report and the
        // log happen.
        if (!canceling) {
            if (statusText.contains("EIO", false))
            {
                handleFileUploadSuccess(mediaFile, IOException(statusText)) // EIO failures are reported as success carrying the error
            }
            else
            {
                stopTransfer(
                    mediaFile,
                    statusText
                )
            }
        }
    }

    override fun canCreateFolders(): Boolean {
        return false
    }

    override fun cancelWithMessage(originalFailure: MediaFile?, errorMessage: String?) {
        // The flag is set before client.cancel, so failure callbacks caused by the cancel take the
        // canceling branch and do not call stopTransfer again.
        canceling = true
        if (client != null) {
            client!!.cancel()
        }

        // Stopping as a failure needs both a file and a message; if either is null, the run ends
        // without a failure.
        if (originalFailure != null && errorMessage != null)
        {
            stopTransfer(
                originalFailure,
                errorMessage
            )
        }
        else
        {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        this.cancelWithMessage(null, null)
    }

    override fun onChange(progress: Double) {
        if (sendListener != null) {
            // Progress is forwarded unchanged, tagged with the file from currentTransfer.
            sendListener!!.onUploadProgress(
                currentTransfer!!,
                progress
            )
        }
    }

    companion object {
        val TAG = "GoogleDriveSendProvider"
    }
}
