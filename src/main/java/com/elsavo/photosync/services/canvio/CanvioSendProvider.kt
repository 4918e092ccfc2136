/*
 * Uploads media files to a Canvio target through CanvioRESTClient. start builds the client from
 * the destination configuration, and finishStart then resets the counter and begins the transfer
 * loop. For each file, transferObjectToTarget works out the final name and the subfolder, runs the
 * media operations, and hands the file to the client. The provider passes itself as both the
 * result listener and the progress listener. Those callbacks read currentTransfer, so it must be
 * set before an upload begins. Without a client, from start, no upload is sent.
 */
package com.elsavo.photosync.services.canvio

import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.data.ServiceConfiguration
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

/**
 * Implements three listener interfaces, so one object receives upload results and progress from
 * both the plain and the input-stream request entities.
 */
class CanvioSendProvider : SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener,
    ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    companion object {
        val TAG: String = "CanvioSendProvider"
    }

    /**
     * Stays null until start runs, and the upload and cancel paths skip their calls while it is
     * null.
     */
    protected var client: CanvioRESTClient? = null
    protected var session: String? = null
    private var targetFolder: String? = null
    protected var fileinputStream: FileInputStream? = null
    protected var urls: ArrayList<String>? = null
    protected var activeURL = 0

    /**
     * Set at the start of each transfer. The success and progress callbacks dereference it with
     * !!, so a callback that arrives before any transfer throws.
     */
    protected var currentTransfer: MediaFile? = null

    override fun transferObjectToTarget(transferFile: MediaFile) {
        isUploading = true
        currentTransfer = transferFile
        if (sendListener != null) {
            sendListener!!.onHideAdditionalInformation()
        }
        if (checkTransferConditions(transferFile)) {
            val config = destinationServiceConfiguration
            if (config != null) {
                val finalName: String = transferFile.filenameForConfiguration(config)
                // Stays empty unless the configuration lists subdirectories. Otherwise the
                // placeholders are filled in per file, so two files can land in different folders.
                var createFolder: String = ""
                if (config.subdirectories.isNotEmpty()) {
                    createFolder = PhotoSyncPrefs.replaceSubfolderPlaceholders(
                        config,
                        transferFile
                    )
                }
                performOperationsOnMediaFile(
                    transferFile,
                    object : SendProvider.PerformMediaFileOperationsListener {
                        override fun onOperationsPerformed(
                            performedOperations: List<Int>,
                            result: File?,
                            error: Error?
                        ) {
                            // A failed media operation stops the transfer before any upload. The
                            // error's toString is used when it has no message.
                            if (error != null) {
                                stopTransfer(transferFile, error.message ?: error.toString())
                                return
                            }
                            // If the client is null, nothing is uploaded and no callback arrives,
                            // so isUploading remains true.
                            if (client != null) {
                                client!!.uploadFileToFolder(
                                    transferFile,
                                    finalName,
                                    config.targetFolder,
                                    createFolder,
                                    this@CanvioSendProvider,
                                    this@CanvioSendProvider
                                )
                            }
                        }
                    })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        // The filename and status are ignored; success is reported for currentTransfer.
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        // A failure is recorded first, except an EIO one, which skips the file and so does not end
        // the run here. The file is then either skipped or the transfer is stopped.
        if (!statusText.contains("EIO")) {
            // The failure is recorded against currentTransfer, while the skip or stop that follows
            // uses the mediaFile argument.
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
        }

        Logger.getLogger(CanvioSendProvider.TAG)
            .error(PhotoSyncApp.getLogInfo() + "Upload failure " + statusCode + ", " + statusText)
        if (statusText.contains("EIO")) {
            // An I/O error on the device skips this file instead of stopping the transfer
            handleFileUploadSuccess(mediaFile, IOException(statusText))
        } else {
            stopTransfer(mediaFile, statusText)
        }
    }

    /**
     * The percentage is passed through unchanged to the listener, tagged with currentTransfer.
     */
    override fun onChange(percent: Double) {
        if (sendListener != null) {
            sendListener!!.onUploadProgress(currentTransfer!!, percent)
        }
    }

    /**
     * Returns the first entry whose filename matches f ignoring case, for example "IMG.JPG"
     * matches "img.jpg". Returns null when the list is empty or nothing matches.
     */
    private fun fileExists(f: String, filelist: ArrayList<WebDAVFile>): WebDAVFile? {
        return filelist.filter { it.filename.equals(f, ignoreCase = true) }.firstOrNull()
    }

    override fun start() {
        try {
            PhotoSyncApp.decrypt(destinationServiceConfiguration!!.password)
        } catch (e: Exception) {
        }
        val config = destinationServiceConfiguration
        if (config != null) {
            // A fresh client is built on each start, and targetFolder is copied from the same
            // configuration.
            client = CanvioRESTClient(config)
            PhotoSyncApp.sending = true
            targetFolder = config.targetFolder
            finishStart()
        }
    }

    override fun stop() {
        stopTransferWithoutFailure()
    }

    override fun finishStart() {
        if (sendListener != null) {
            sendListener!!.onShowAdditionalInformation(
                PhotoSyncApp.getAppContext().resources.getString(R.string.preparing_sync)
            )
        }
        val config: ServiceConfiguration? = destinationServiceConfiguration
        if (config != null) {
            if (sendListener != null) {
                sendListener!!.onDeviceNameChange(config.configurationIdentifier)
            }
        }
        // Reset so that every run counts its transfers from zero.
        transferCounter = 0
        // In a cross transfer, finishStart does not start the loop itself.
        if (!isCrossTransfer) {
            transferObject()
        }
    }

    /**
     * The client is cancelled first. The run ends as a failure only when both a file and a message
     * are given; otherwise it stops without failure.
     */
    override fun cancelWithMessage(mediaFile: MediaFile?, message: String?) {
        if (client != null) {
            client!!.cancel()
        }
        if (mediaFile != null && message != null) {
            stopTransfer(mediaFile, message)
        } else {
            stopTransferWithoutFailure()
        }
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    /**
     * This provider reports that it cannot create folders, and its basePath is always null.
     */
    override fun canCreateFolders(): Boolean {
        return false
    }

    override val basePath: String?
        get() = null
}
