/*
 * Sends media files to a SmugMug album through SmugMugRESTClient. start() turns the configured
 * target folder into an album URI, then reads the account's features to set whether RAW files are
 * supported, and only then calls finishStart(). Each transferObjectToTarget() runs the configured
 * media operations before it uploads. The client reports back through the listener interfaces this
 * class implements. Progress and success rely on currentTransfer, so transferObjectToTarget must
 * set it before the client calls back. The canceling flag, cleared by start and set by
 * cancelWithMessage, decides how an upload failure ends.
 */
package com.elsavo.photosync.services.smugmug

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.apache.log4j.Logger
import org.json.JSONObject

class SmugMugSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    protected var session: String? = null

    protected var initialDirectory = ""
    /**
     * Album URI stored by onTargetInfoSuccess. It stays empty until start() has target info, and
     * every upload passes it as the destination folder.
     */
    protected var targetfolder = ""
    protected var fileinputStream: FileInputStream? = null
    protected var urls: ArrayList<String>? = null
    protected var activeURL = 0
    private var isLoginRunning = false
    /**
     * onFileUploadSuccess and onChange dereference this with !!, so a callback that arrives before
     * any transfer has begun throws.
     */
    protected var currentTransfer: MediaFile? = null
    protected var client: SmugMugRESTClient? = null
    /**
     * Tells onFileUploadFailure whether a failure comes from a user cancel rather than a real
     * error.
     */
    protected var canceling = false

    override val basePath: String?
        get() = null

    override fun canCreateFolders(): Boolean {
        return false
    }

    override fun transferObjectToTarget(transferFile: MediaFile) {
        setUploading(true)
        currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()
        // If the conditions fail, nothing more happens here and the uploading flag stays set.
        if (checkTransferConditions(transferFile)) {
            destinationServiceConfiguration?.let { destinationServiceConfiguration ->
                val filename = transferFile.filenameForConfiguration(destinationServiceConfiguration)
                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        // The upload uses the original media file and the name derived above; the
                        // result file from the operations is not passed on. A null client means no
                        // upload and no callback.
                        client?.uploadFileToFolder(
                            transferFile, filename,
                            targetfolder, ArrayList(),
                            transferFile.taken, currentCaption,
                            this@SmugMugSendProvider, this@SmugMugSendProvider, sendListener)
                    }
                })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText);
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + ("Upload failure " + statusCode + ", " + statusText));
        // During a cancel, only the failure report and the log run, and cancelWithMessage handles
        // stopping. Otherwise, a text such as "EIO: write failed" continues the run, while any
        // other text ends it.
        if (!canceling) {
            // an I/O error is passed on as a handled upload carrying the exception
            if (statusText.contains("EIO")) {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        sendListener?.onUploadProgress(currentTransfer!!, percent)
    }

    /**
     * Matches names case-insensitively and returns the first match, so "IMG_1.JPG" finds
     * "img_1.jpg". It returns null for a null list or when nothing matches.
     */
    private fun fileExists(f: String, filelist: ArrayList<SmugMugFile>?): SmugMugFile? {
        val files = filelist?.filter { it.filename.equals(f, ignoreCase = true) }
        return files?.firstOrNull()
    }

    override fun start() {
        canceling = false
        sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().getResources().getString(R.string.preparing_sync))
        destinationServiceConfiguration?.let {
            // The client is obtained per configuration and kept for the uploads and for cancel().
            client = SmugMugRESTClient.getInstance(destinationServiceConfiguration!!)
            PhotoSyncApp.setSending(true)

            client?.getTargetInfo(it.targetFolder, object : SmugMugRESTClient.TargetInfoListener {
                override fun onTargetInfoFailure(statusCode: Int, statusText: String) {
                    // With no activity, the run stops. A revoked token asks for re-authorization.
                    // Otherwise the configuration is made active and the user picks a target
                    // before transferring.
                    if (sendActivity == null) {
                        stopTransfer(null, PhotoSyncApp.getResources().getString(R.string.no_target_folder))
                    } else {
                        if (sendActivity != null && SmugMugRESTClient.isAccessRevoked(statusCode)) {
                            stopTransfer(null, PhotoSyncApp.getResources().getString(R.string.authorization_failure_reauthorize))
                        } else {
                            PhotoSyncApp.setActiveServiceConfiguration(destinationServiceConfiguration)
                            selectBeforeTransfer()
                        }
                    }
                }

                override fun onTargetInfoSuccess(isAlbum: Boolean, nodeId: String, albumId: String, albumUri: String) {
                    targetfolder = albumUri
                    client?.fetchUserInfo(object : SmugMugRESTClient.UserInfoListener {
                        override fun onUserInfoSuccess(json: JSONObject) {
                            // This local copy gives a stable non-null reference inside the block.
                            val destinationServiceConfiguration = destinationServiceConfiguration
                            if (destinationServiceConfiguration != null) {
                                val features: JSONObject? = json.optJSONObject("Features")
                                // A missing Features object or key counts as no premium storage,
                                // so RAW support is switched off.
                                val premiumStorage = features?.optBoolean("PremiumStorage", false) ?: false
                                (destinationServiceConfiguration.service.getTarget() as PhotoSyncService).supportsRAW = premiumStorage
                                (destinationServiceConfiguration.service.getTarget() as PhotoSyncService).save()
                            }

                            finishStart()
                        }

                        override fun onUserInfoFailure(statusCode: Int, statusText: String) {
                            // Without user info, start never reaches finishStart().
                            stopTransfer(null, "Missing user info")
                        }
                    })
                }
            })
        }
    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // This is set before client.cancel() so that failure callbacks caused by the cancel take
        // the canceling path.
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
        val TAG: String = "SmugMugSendProvider"
    }
}
