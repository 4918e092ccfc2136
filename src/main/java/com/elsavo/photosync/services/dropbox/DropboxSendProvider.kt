/*
 * Uploads media files to a Dropbox target folder as a SendProvider, driving a DropboxRESTClient
 * and receiving its results through the listener interfaces it implements. start() gets the client
 * for the destination configuration, resets it, resolves the target folder and checks that it
 * exists before finishStart() begins the transfer loop. Each transferObjectToTarget call records
 * the current file, runs media operations, then encryption, then the upload, and the upload
 * callbacks route back into the base class's success, failure or stop handling. The canceling
 * flag, set by cancelWithMessage and cleared by start, makes failure callbacks arriving during a
 * cancel be ignored.
 */
package com.elsavo.photosync.services.dropbox

import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.util.JSONUtil
import org.apache.log4j.Logger
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class DropboxSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener,
    ProgressRequestEntity.UploadListener, DropboxRESTClient.CreateFolderListener,
    DropboxRESTClient.LoadDirectoryListener, ProgressInputStreamRequestEntity.UploadListener {

    companion object {

        val TAG = "DropboxSendProvider"
    }

    /**
     * Set at the start of each transferObjectToTarget and read with !! by onFileUploadSuccess and
     * onChange, so those callbacks must only arrive after a transfer has begun.
     */
    protected var currentTransfer: MediaFile? = null
    protected var client: DropboxRESTClient? = null

    protected var urls: ArrayList<String>? = null
    protected var session: String? = null
    protected var fileinputStream: FileInputStream? = null
    /**
     * Holds the full path resolved in start(); the folder-creation callbacks append device and
     * album segments to it before it is listed.
     */
    private var targetFolder = ""
    protected var activeURL = 0

    private var isLoginRunning: Boolean = false
    private var loginCalled: Boolean = false

    /**
     * True from cancelWithMessage until the next start(), while onFileUploadFailure ignores
     * failures.
     */
    private var canceling = false

    private var deviceFolder: String? = null
    private var albumFolder: String? = null

    override fun transferObjectToTarget(transferFile: MediaFile) {
        uploading = true
        currentTransfer = transferFile

        sendListener?.onHideAdditionalInformation()

        // If the base class rejects the file, no operations, encryption or upload are started for
        // it.
        if (!checkTransferConditions(transferFile)) {
            return
        }

        val serviceConfiguration = destinationServiceConfiguration ?: return
        val filename = transferFile.filenameForConfiguration(serviceConfiguration)
        // Stays empty unless the configuration defines subdirectories, in which case placeholders
        // are filled in from this particular file.
        var subfolderPath =
            if (serviceConfiguration.subdirectories.isNotEmpty()) PhotoSyncPrefs.replaceSubfolderPlaceholders(
                serviceConfiguration,
                transferFile
            ) else ""

        performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
            override fun onOperationsPerformed(
                performedOperations: List<Int>,
                physicalFile: File?,
                e: Error?
            ) {
                // A processing error stops the transfer with the error's message, or its
                // toString() when the message is null.
                if (e != null) {
                    Logger.getLogger("Sending")
                        .error(PhotoSyncApp.logInfo + "Error processing " + transferFile.filePath + ": " + e.toString())

                    this@DropboxSendProvider.stopTransfer(transferFile, e.message ?: e.toString())
                    return
                }
                // Same resolution as in start(): a JSON string is deserialized into a DropboxFile,
                // while a plain path such as "/Photos" is wrapped as {"fullpath": "/Photos"}.
                val targetFolderInfo =
                    if (JSONUtil.isJSONString(serviceConfiguration.targetFolder)) {
                        DropboxFile(JSONUtil.deserializeObject(serviceConfiguration.targetFolder))
                    } else {
                        val targetFolderJSON = JSONObject()
                        targetFolderJSON.put("fullpath", serviceConfiguration.targetFolder)
                        DropboxFile(targetFolderJSON)
                    }

                encryptFileIfNecessary(
                    transferFile,
                    serviceConfiguration,
                    object : FileEncryptionListener {
                        override fun onSuccess() {
                            // This provider is passed for both listener arguments, so completion
                            // reaches onFileUploadSuccess or onFileUploadFailure and progress
                            // reaches onChange.
                            client?.uploadFileToFolder(
                                transferFile,
                                filename,
                                targetFolderInfo,
                                subfolderPath,
                                transferFile.taken,
                                this@DropboxSendProvider,
                                this@DropboxSendProvider,
                                sendListener
                            )
                        }

                        override fun onError(message: String) {
                            Logger.getLogger("Sending")
                                .error(PhotoSyncApp.logInfo + "Error encrypting " + transferFile.filePath + ": " + message)

                            this@DropboxSendProvider.stopTransfer(transferFile, message)
                        }
                    })
            }
        })
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // The filename and status are ignored; success is always credited to currentTransfer.
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        Logger.getLogger(TAG)
            .error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)
        // While canceling, cancelWithMessage has already stopped the transfer, so a failure caused
        // by the abort is not reported again.
        if (!this.canceling) {
            if (statusText.contains("EIO")) {
                // An EIO response is reported as a success carrying the error
                handleFileUploadSuccess(mediaFile, IOException(statusText))
                return
            }
            // Handle failure
            handleFileUploadFailure(mediaFile, statusCode, statusText)

            // An empty status text falls back to the code, e.g. status 409 with "" gives "Error
            // code 409".
            this.stopTransfer(
                mediaFile,
                if (statusText.isEmpty()) "Error code $statusCode" else statusText
            )
        }
    }


    /**
     * Forwards the upload percentage for the file currently being sent, and does nothing when no
     * listener is attached.
     */
    override fun onChange(percent: Double) {
        if (this.sendListener != null) {
            this.sendListener!!.onUploadProgress(this.currentTransfer!!, percent)
        }
    }

    override fun start() {
        // Both flags are reset so that each session starts neither canceling nor marked as logged
        // in.
        canceling = false

        loginCalled = false
        val serviceConfiguration = destinationServiceConfiguration ?: return
        // The client is reset before use, so no per-upload state carries over from a previous
        // session.
        client = DropboxRESTClient.getInstance(serviceConfiguration)
        this.client?.reset()

        if (serviceConfiguration.targetFolder.isNotEmpty() && !JSONUtil.isJSONString(serviceConfiguration.targetFolder)) {
            if (client != null && client!!.rootNameSpaceId().isNotEmpty()) {
                client = DropboxRESTClient.getInstance(serviceConfiguration)
            }
        }
        PhotoSyncApp.sending = true

        val baseFolderInfo =
            if (JSONUtil.isJSONString(serviceConfiguration.targetFolder)) {
                DropboxFile(JSONUtil.deserializeObject(serviceConfiguration.targetFolder))
            } else {
                val targetFolderJSON = JSONObject()
                targetFolderJSON.put("fullpath", serviceConfiguration.targetFolder)
                DropboxFile(targetFolderJSON)
            }
        // Caches the resolved path for later listing and for the device/album extension in the
        // folder-creation callbacks.
        targetFolder = baseFolderInfo.fullpath

        // Only a confirmed target folder leads to finishStart(); any failure either asks for a
        // folder or stops the session.
        client?.fileExists(baseFolderInfo, true, object : DropboxRESTClient.FileExistsListener {
            override fun onFileExistsSuccess(entry: JSONObject) {
                finishStart()
            }

            override fun onFileExistsFailure(statusCode: Int, statusText: String) {
                // With a send activity present, the configuration is made active and the user is
                // asked to pick a folder; without one, an unauthorized status yields the
                // re-authorize message and any other status yields the missing-folder message.
                if (sendActivity != null) {
                    PhotoSyncApp.activeServiceConfiguration =
                        this@DropboxSendProvider.destinationServiceConfiguration
                    selectBeforeTransfer()
                } else {
                    if (statusCode == DropboxRESTClient.DROPBOX_EXCEPTION_UNAUTHORIZED) {
                        this@DropboxSendProvider.stopTransfer(
                            null,
                            PhotoSyncApp.resources.getString(R.string.authorization_failure_reauthorize)
                        )
                    } else {
                        this@DropboxSendProvider.stopTransfer(
                            null,
                            PhotoSyncApp.resources.getString(R.string.no_target_folder)
                        )
                    }
                }
            }
        })
    }

    private fun listTargetFolder() {
        client?.loadDirectory(targetFolder, this@DropboxSendProvider)
    }

    /**
     * The listed files are not used; a successful listing only continues the start sequence.
     */
    override fun onLoadDirectorySuccess(files: ArrayList<RemoteFile>) {
        finishStart()
    }

    override fun onLoadDirectoryFailure(statusCode: Int, statusText: String) {
        stopTransfer(null, statusText)
    }

    /**
     * Resets transferCounter to 0 and only begins transferObject() when this is not a cross
     * transfer.
     */
    override fun finishStart() {
        sendListener?.onShowAdditionalInformation(R.string.preparing_sync.resourceTranslation())
        destinationServiceConfiguration?.let {
            sendListener?.onDeviceNameChange(it.configurationIdentifier)
        }
        transferCounter = 0

        if (!this.isCrossTransfer) {
            this.transferObject()
        }
    }

    override fun stop() {
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // The flag is set before client.cancel() so that failure callbacks triggered by the abort
        // are dropped in onFileUploadFailure.
        this.canceling = true

        client?.cancel()

        // A stop with a message needs both a file and a message; otherwise the session ends
        // without recording a failure.
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            this.stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    //
    // CreateFolderListener
    //
    override fun onCreateFolderSuccess(folder: JSONObject) {
        // Appends "/deviceName/albumName", taking the album from the container of the first
        // transfer object, e.g. "/Photos" with device "Phone" and album "Camera" becomes
        // "/Photos/Phone/Camera"; this throws if the list is empty, its first entry is not a
        // String, or no media file is found for it.
        this.targetFolder += (("/" + PhotoSyncPrefs.deviceName) + "/"
                + (MediaFile.mediaFileWithIdOrUri(
            PhotoSyncApp.transferObjects[0] as String
        ))!!.getContainer().displayName)
        this.listTargetFolder()
    }

    override fun onCreateFolderFailure(statusCode: Int, statusText: String) {
        // A failure is handled exactly like success, so the path is extended and listed either
        // way.
        this.targetFolder += (("/" + PhotoSyncPrefs.deviceName) + "/"
                + (MediaFile.mediaFileWithIdOrUri(
            PhotoSyncApp.transferObjects[0] as String
        ))!!.getContainer().displayName)
        this.listTargetFolder()
    }

    override fun canCreateFolders(): Boolean {
        // Reports that this provider does not offer folder creation.
        return false
    }

    /**
     * No base path is exposed.
     */
    override val basePath: String?
        get() = null
}
