/*
 * Uploads media files to a OneDrive target folder for a sync run. start() gets the REST client for
 * the destination configuration and sends an item request for the target folder, and only a
 * successful reply continues into finishStart(). Each transferObjectToTarget() call expands the
 * subfolder list, runs the media operations, encrypts if configured and then hands the file to the
 * client. The client reports back through the three listener interfaces, which act on the shared
 * currentTransfer, so one upload runs at a time. The client is assigned only in start(), and the
 * canceling flag decides how late failures are handled.
 */
package com.elsavo.photosync.services.onedrive

import android.text.TextUtils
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

/**
 * The provider passes itself to uploadFileToFolder twice, once as the upload result listener and
 * once as the byte progress listener, so both the onFileUpload callbacks and onChange land here.
 */
class OneDriveSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    companion object {
        val TAG = OneDriveSendProvider::class.java.simpleName
    }

    private var isLoginRunning = false
    protected var urls: ArrayList<String>? = null
    protected var activeURL = 0
    /**
     * Fetched from OneDriveRESTClient.getInstance for the current destination configuration each
     * time start() runs.
     */
    protected var client: OneDriveRESTClient? = null
    protected var session: String? = null
    /**
     * Set at the start of every transfer and read by the success and progress callbacks, which get
     * no file (success) or only a percentage (progress) from the client.
     */
    protected var currentTransfer: MediaFile? = null
    protected var fileinputStream: FileInputStream? = null
    /**
     * Set by cancelWithMessage and cleared by start(), so a cancel in one run does not mute
     * failure handling in the next.
     */
    protected var canceling = false

    override val basePath: String?
        get() = null

    override fun transferObjectToTarget(transferFile: MediaFile) {

        // Mark the provider as uploading
        uploading = true

        // Assigned before any asynchronous step, so callbacks fired during the upload refer to
        // this file.
        currentTransfer = transferFile

        // Hide the additional information text.
        if (sendListener != null) {
            sendListener!!.onHideAdditionalInformation()
        }

        if (checkTransferConditions(transferFile)) {
            val destinationServiceConfiguration = this.destinationServiceConfiguration
            if (destinationServiceConfiguration != null) {
                val filename = transferFile.filenameForConfiguration(destinationServiceConfiguration)

                // build the subfolder list from the configured subdirectory placeholders
                var folders = ArrayList<String>()
                // With no subdirectories the list stays empty, the file goes straight into
                // targetFolder and the log shows an empty subfolder part.
                if (destinationServiceConfiguration.subdirectories.isNotEmpty()) {
                    val targetFolderExpanded = PhotoSyncPrefs.replaceSubfolderPlaceholders(destinationServiceConfiguration, transferFile)
                    // The placeholders are first filled from this file's data, and the resulting
                    // path string is then split into the folder names passed to the upload.
                    folders = PhotoSyncPrefs.getFoldersFromPathString(targetFolderExpanded)
                }

                Logger.getLogger(OneDriveSendProvider.TAG).debug(PhotoSyncApp.logInfo + String.format("Upload %1\$s to %2\$s with subfolders %3\$s", filename, destinationServiceConfiguration.targetFolder, TextUtils.join("/", folders)))
                performOperationsOnMediaFile(transferFile, object : SendProvider.PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            // Falls back to error.toString() when the error has no message, so
                            // stopTransfer always gets some text.
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        encryptFileIfNecessary(transferFile, destinationServiceConfiguration, object: SendProvider.FileEncryptionListener {
                            override fun onSuccess() {
                                // This runs only after the media operations and encryption have
                                // both succeeded, so the client receives the final file.
                                client?.uploadFileToFolder(
                                    transferFile,
                                    filename,
                                    destinationServiceConfiguration.targetFolder,
                                    folders,
                                    transferFile.taken,
                                    this@OneDriveSendProvider,
                                    this@OneDriveSendProvider,
                                    sendListener)
                            }

                            override fun onError(message: String) {
                                Logger.getLogger("Sending").error(PhotoSyncApp.logInfo + "Error encrypting " + transferFile.filePath + ": " + message)

                                // The file is not uploaded unencrypted; the transfer stops
                                stopTransfer(transferFile, message)
                            }
                        })
                    }
                })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // Ignores the reported filename and status and completes currentTransfer; the !! throws if
        // no transfer has been started.
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // Reports against currentTransfer, while the branches below use the mediaFile passed in by
        // the client.
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(OneDriveSendProvider.TAG).error(PhotoSyncApp.logInfo + "Upload failure "+statusCode+", "+statusText)
        // Traced cases: not canceling and statusText "EIO ..." means no failure is reported and
        // the file completes with an IOException attached; not canceling with any other text means
        // failure is reported and the transfer stops; while canceling, only the failure report is
        // made.
        if (!canceling) {
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        if (sendListener != null) {
            // Forwards the client's percentage unchanged, tagged with the file currently being
            // uploaded.
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
        }
    }

    /**
     * Matches names without regard to case and returns the first match in list order, or null when
     * nothing matches or the list is empty.
     */
    private fun fileExists(f: String, filelist: ArrayList<OneDriveFile>): OneDriveFile? {
        val files = ArrayList<OneDriveFile>()
        for (onedriveFile in filelist) {
            if (onedriveFile.filename.equals(f, true))
                files.add(onedriveFile)
        }
        return files.firstOrNull()
    }

    override fun start() {
        // Cleared before the new run starts, so upload failures in this run take the normal stop
        // path again.
        canceling = false
        if (sendListener != null) {
            val text = PhotoSyncApp.getAppContext().resources.getString(R.string.preparing_sync)
            sendListener!!.onShowAdditionalInformation(text)
        }
        if (destinationServiceConfiguration != null) {
            // Without a destination configuration nothing past the preparing text happens: no
            // client, no sending flag and no folder check.
            client = OneDriveRESTClient.getInstance(destinationServiceConfiguration!!)
            PhotoSyncApp.sending = true;

            // perform an item request to check that the target folder is reachable
            client?.item(destinationServiceConfiguration!!.targetFolder, object : AbstractPhotoSyncTransferClient.JSONObjectResponseListener {
                // A readable target folder is the only path into finishStart().
                override fun onJSONObjectResponseSuccess(response: JSONObject) {
                    finishStart()
                }

                override fun onJSONObjectResponseFailure(statusCode: Int, statusText: String) {
                    // 401 gives the same message whether or not there is a send activity, and so
                    // does 1401.
                    when (statusCode) {
                        401 -> {
                            // authorization failed
                            if (sendActivity != null) {
                                val failureText = String.format(resourceTranslation(R.string.authorization_failure_reauthorize), PhotoSyncPrefs.appName())
                                stopTransfer(null, failureText)
                            }
                            else {
                                val failureText = String.format(resourceTranslation(R.string.authorization_failure_reauthorize), PhotoSyncPrefs.appName())
                                stopTransfer(null, failureText)
                            }
                        }
                        1401 -> {
                            // reauthentication failed
                            if (sendActivity != null) {
                                val failureText = String.format(resourceTranslation(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
                                stopTransfer(null, failureText)
                            }
                            else {
                                val failureText = String.format(resourceTranslation(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName())
                                stopTransfer(null, failureText)
                            }
                        }
                        else -> {
                            // error finding the target folder on the server
                            if (sendActivity != null) {
                                // With a send activity a missing folder does not end the run; the
                                // configuration becomes the active one and selectBeforeTransfer()
                                // runs instead. Without an activity the run stops with the no
                                // target folder text.
                                PhotoSyncApp.setActiveServiceConfiguration(destinationServiceConfiguration)
                                selectBeforeTransfer()
                            }
                            else {
                                stopTransfer(null, resourceTranslation(R.string.no_target_folder))
                            }
                        }
                    }
                }
            })
        }
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // Set before client.cancel(), so any upload failure reported after this point is logged
        // and reported but does not call stopTransfer a second time.
        canceling = true
        client?.cancel()
        // A message-less cancel, or one without a file, ends the run through
        // stopTransferWithoutFailure rather than as a failure.
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        }
        else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        // Passing two nulls always selects the stopTransferWithoutFailure branch.
        cancelWithMessage(null, null)
    }

    override fun stop() {

    }

    override fun canCreateFolders(): Boolean {
        return false
    }

}
