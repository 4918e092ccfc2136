/*
 * Uploads media files to Zenfolio through ZenfolioRESTClient and maps the client's callbacks onto
 * the SendProvider's success, failure and progress handling. start runs first: it clears the
 * cancel flag and gets the client from the destination configuration. transferObjectToTarget
 * stores the file in currentTransfer, runs the media operations, then hands the result to the
 * client with this provider as its listeners. The callbacks read currentTransfer, and the
 * canceling flag decides whether a failure stops the run, skips the file or is only recorded.
 */
package com.elsavo.photosync.services.zenfolio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.apache.log4j.Logger

/**
 * @property client The current Zenfolio REST client
 */
class ZenfolioSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener,
	ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {

    protected var session: String? = null
    protected var client: ZenfolioRESTClient? = null

    protected var urls: ArrayList<String>? = null
    protected var activeURL = 0
    /**
     * Boolean flag to set canceled state.
     *
     * @property canceling Default value = false
     *
     */
    protected var canceling = false
    /**
     * Set by transferObjectToTarget and read with !! by the success and progress callbacks, so
     * they throw if one arrives before any transfer started.
     */
    protected var currentTransfer: MediaFile? = null
    protected var fileinputStream: FileInputStream? = null

    override val basePath: String?
        get() = null

    override fun canCreateFolders(): Boolean {
        return false
    }

    /**
     * Nothing is uploaded when checkTransferConditions fails or no configuration is set; the
     * upload starts only from the operations callback, and only without an error.
     */
    override fun transferObjectToTarget(transferFile: MediaFile) {
        isUploading = true
        currentTransfer = transferFile
        sendListener?.onHideAdditionalInformation()
        if (checkTransferConditions(transferFile)) {
            destinationServiceConfiguration?.also { configuration ->
                val newFilename = transferFile.filenameForConfiguration(configuration)
                performOperationsOnMediaFile(transferFile, object : PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        client?.uploadFileToFolder(transferFile, newFilename, configuration.targetFolder,
                            ArrayList(), transferFile.taken, currentCaption, this@ZenfolioSendProvider, this@ZenfolioSendProvider, sendListener)
                    }
                })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    /**
     * Three cases: while canceling, only handleFileUploadFailure runs; otherwise a status text
     * containing EIO reports the file as a success carrying an IOException, and any other text
     * records the failure and stops the run.
     */
    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // An EIO failure outside a cancel skips the file, so it does not end the run here.
        if (canceling || !statusText.contains("EIO")) {
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }
        Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Upload failure " + statusCode + ", " + statusText)
        if (!canceling) {
            if (statusText.contains("EIO")) {
                this.handleFileUploadSuccess(mediaFile, IOException(statusText))
            } else {
                stopTransfer(mediaFile, statusText)
            }
        }
    }

    override fun onChange(percent: Double) {
        sendListener?.onUploadProgress(currentTransfer!!, percent)
    }

    /**
     * Collects every case-insensitive filename match and returns the first, or null when the list
     * is empty or nothing matches.
     */
    private fun fileExists(f: String, filelist: ArrayList<ZenfolioFile>): ZenfolioFile? {
        val result = ArrayList<ZenfolioFile>()
        for (file in filelist) {
            if (file.filename.equals(f, ignoreCase = true)) {
                result.add(file)
            }
        }
        return result.firstOrNull()
    }

    override fun stop() {
    }

    override fun start() {
        // Cleared so a cancel from an earlier run doesn't keep failures from stopping this one.
        canceling = false

        sendListener?.onShowAdditionalInformation(PhotoSyncApp.getAppContext().resources.getString(R.string.preparing_sync))

        destinationServiceConfiguration?.also {
            client = ZenfolioRESTClient.getInstance(destinationServiceConfiguration)
            PhotoSyncApp.setSending(true)

            finishStart()
        }

    }

    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        // Set before cancelling the client so later failures take the canceling path in
        // onFileUploadFailure; a message stops the transfer only together with a file, otherwise
        // the run ends without a failure.
        canceling = true
        client?.cancel()
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
            return
        }
        stopTransferWithoutFailure()
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    companion object {
        val TAG = ZenfolioSendProvider::class.java.simpleName
    }
}
