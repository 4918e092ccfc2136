/*
 * Uploads media files to an FTP or SFTP server through FTPRESTClient and passes progress and
 * outcomes to the send listener. start() gets a client for the destination configuration and
 * clears its cache. For SFTP it then compares the server fingerprint with the stored one, and a
 * mismatch is put to the user in an alert dialog whose answer is handled in alertDialogResult.
 * Once the fingerprint check passes, a date-time extension is chosen and transferObject runs
 * unless a cross transfer is active. Each file is processed, encrypted if needed and uploaded, and
 * the client reports back through onChange, onFileUploadSuccess and onFileUploadFailure, which
 * work on currentTransfer.
 */
package com.elsavo.photosync.services.ftp

import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.HUDHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.ProgressInputStreamRequestEntity
import com.elsavo.photosync.services.ProgressRequestEntity
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Implements the client's upload and progress listener interfaces, so the same instance is handed
 * to uploadFileToFolder both as file listener and as progress listener.
 */
class FTPSendProvider: SendProvider(), AbstractPhotoSyncTransferClient.UploadFileListener, ProgressRequestEntity.UploadListener, ProgressInputStreamRequestEntity.UploadListener {
    companion object {
	    val TAG = FTPSendProvider::class.java.simpleName
    }

    protected var client: FTPRESTClient? = null
    protected var session: String? = null
    protected var activeURL = 0
    protected var urls: ArrayList<String>? = null
    /**
     * Set only by cancelWithMessage and cleared by start; while true, an upload failure is
     * recorded and logged but stopTransfer is not called again.
     */
    protected var canceling = false
    protected var fileinputStream: FileInputStream? = null
    /**
     * Assigned at the start of every transferObjectToTarget call; the success, failure and
     * progress callbacks act on this file rather than on their own arguments.
     */
    protected var currentTransfer: MediaFile? = null
    /**
     * Holds the fingerprint the server last reported, so alertDialogResult can store it if the
     * user accepts it.
     */
    protected var sftpFingerprint: String = ""

    override fun transferObjectToTarget(transferFile: MediaFile)
    {
        setUploading(true)
        currentTransfer = transferFile
        destinationServiceConfiguration?.let { configuration ->
            sendListener?.onHideAdditionalInformation()

            // The file is renamed, processed and uploaded only when checkTransferConditions
            // returns true.
            if (checkTransferConditions(transferFile))
            {
                val filename = transferFile.filenameForConfiguration(configuration)
                var folder = ""

                // With no subdirectory pattern configured, folder stays empty and the file goes
                // directly into the target folder.
                if (configuration.subdirectories.length > 0)
                {
                    folder = PhotoSyncPrefs.replaceSubfolderPlaceholders(configuration, transferFile)
                }

                performOperationsOnMediaFile(transferFile, object: PerformMediaFileOperationsListener {
                    override fun onOperationsPerformed(performedOperations: List<Int>, result: File?, error: Error?) {
                        if (error != null) {
                            // Falls back to the error's toString when it carries no message, so
                            // stopTransfer always receives some text.
                            stopTransfer(transferFile, error.message ?: error.toString())
                            return
                        }
                        encryptFileIfNecessary(transferFile, configuration, object: FileEncryptionListener{
                            override fun onSuccess() {
                                // The base target folder and the resolved subfolder are passed
                                // separately, together with the capture date and the
                                // preserve-file-dates preference, which defaults to false.
                                client?.uploadFileToFolder(transferFile, filename, configuration.targetFolder, folder, transferFile.taken, PhotoSyncPrefs.getBooleanPreference(configuration, "pref_key_preserve_file_dates", false), this@FTPSendProvider, this@FTPSendProvider, sendListener)
                            }

                            // An encryption error is logged, and the transfer stops without
                            // uploading the file.
                            override fun onError(message: String) {
                                Logger.getLogger("Sending").error("${PhotoSyncApp.logInfo}Error encrypting ${transferFile.filePath}: $message")
                                stopTransfer(transferFile, message)
                            }
                        })
                    }
                })
            }
        }
    }

    override fun onFileUploadSuccess(filename: String, statusCode: Int, statusText: String) {
        handleFileUploadSuccess(currentTransfer!!)
    }

    override fun onFileUploadFailure(mediaFile: MediaFile, statusCode: Int, statusText: String) {
        if (!canceling)
        {
            // A failure whose status text contains "EIO" goes through handleFileUploadSuccess with
            // an IOException holding that text, not through the failure path.
            if (statusText.contains("EIO"))
            {
                handleFileUploadSuccess(mediaFile, IOException(statusText))
                return
            }

            // Records the failure before stopping the transfer with the server's status text.
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
            stopTransfer(currentTransfer, statusText)
		    Logger.getLogger(TAG).error("${PhotoSyncApp.logInfo}Upload failure $statusCode, $statusText")
        }
        else
		{
            // While canceling, cancelWithMessage has already stopped the transfer, so the failure
            // is only recorded and logged.
            handleFileUploadFailure(currentTransfer, statusCode, statusText)
		    Logger.getLogger(TAG).error("${PhotoSyncApp.logInfo}Upload failure $statusCode, $statusText")
        }
    }

    override fun onChange(percent: Double) {
        // Progress is dropped when no transfer is current.
        currentTransfer?.let { currentTransfer -> sendListener?.onUploadProgress(currentTransfer, percent) }
    }

    override fun start() {
        // Clears any earlier cancel so that failures in this run stop the transfer again.
        canceling = false

        destinationServiceConfiguration?.let { configuration ->
            this.client = FTPRESTClient.getInstance(configuration)

            client?.let {
                it.useCache = true
                it.clearCache()

                if (it.isSFTP)
                {
                    it.checkFingerprint(object: AbstractFTPRESTClient.FingerprintListener {
						override fun onFingerprintSuccess(fingerprint: String) {
			                val currentFingerprint = PhotoSyncPrefs.getStringPreference(configuration, "fingerprint", "")

                            sftpFingerprint = fingerprint

                            // An empty stored fingerprint means no fingerprint has been accepted
                            // yet, so the reported one is saved and the transfer continues without
                            // asking.
                            if (currentFingerprint == "")
                            {
                                PhotoSyncPrefs.setPreference(configuration, "fingerprint", fingerprint)
                                configuration.save()
                                startTransferAfterFingerprintCheck(configuration)
                            }
                            else if (currentFingerprint == fingerprint)
                            {
                                startTransferAfterFingerprintCheck(configuration)
                            }
                            else
                            {
                                // No dialog can be shown while the app is in the background, so a
                                // changed fingerprint ends the transfer with an error.
                                if (Foreground.isBackground())
                                {
                                    stopTransfer(null, R.string.connection_different_fingerprints_error.resourceTranslation())
                                    return
                                }

                                val dialogbundle = Bundle()
                                dialogbundle.putString("ttitle", R.string.confirm_connection.resourceTranslation())
                                val dialogMessage = String.format(R.string.confirm_connection_different_fingerprints_message.resourceTranslation(), fingerprint)

                                dialogbundle.putString("tmessage", dialogMessage)
                                dialogbundle.putString("tpositive", R.string.yes.resourceTranslation())
                                dialogbundle.putString("tnegative", R.string.no.resourceTranslation())
                                dialogbundle.putInt("dialogtype", 0)
                                // The confirmation opens over the topmost HUD if one is open,
                                // otherwise over the topmost activity using the main activity's
                                // result contract.
                                if (HUDHelper.hasOpenHUD)
                                {
                                    val topHUD = HUDHelper.topHUD
                                    topHUD?.startAlertDialogFor(topHUD.sendproviderAlertDialogResultContract, dialogbundle)
						        }
                                else
                                {
                                    val topMostActivity = PhotoSyncApp.topMostActivity
                                    topMostActivity?.startAlertDialogFor((PhotoSyncApp.mainActivity as PhotoSyncMainActivity).sendproviderAlertDialogResultContract, dialogbundle)
                                }
                            }
						}

						override fun onFingerprintFailure(statusCode: Int, statusText: String) {
                            // The log message treats an IllegalStateException here as the activity
                            // having closed before the failure arrived.
                            try {
                                stopTransfer(null, statusText)
                            }
							catch (exception: IllegalStateException) 
							{
								Log.e(FTPConnectionFragment.TAG, "Activity was closed before connection returned a failure.")
							}
						}
                    })
                }
                else
                {
                    startTransferAfterFingerprintCheck(configuration)
                }
            }
        }
    }

    private fun startTransferAfterFingerprintCheck(configuration: ServiceConfiguration) {
        PhotoSyncApp.sending = true
        
        val string = PhotoSyncApp.appContext.resources.getString(R.string.preparing_sync)
        sendListener?.onShowAdditionalInformation(string)
        sendListener?.onDeviceNameChange(configuration.configurationIdentifier)

        // Resets the per-run counter before any file is sent.
        transferCounter = 0

        // Check if server supports MFMT quote extension
        client?.quoteExtension("MFMT", object: AbstractFTPRESTClient.QuoteExtensionListener {
            override fun onQuoteExtensionSuccess() {
                client?.setDateTimeExtension("MFMT")

                // In a cross transfer, transferObject is not started from here.
                if (!isCrossTransfer)
                {
                    transferObject()
                }
            }

            override fun onQuoteExtensionFailure(statusCode: Int, statusText: String) {
                // Extension not supported, fall back to MDTM
                client?.setDateTimeExtension("MDTM")

                if (!isCrossTransfer)
                {
                    transferObject()
                }
            }
        })
    }

    /**
     * Does nothing; ending a transfer is done through cancel, cancelWithMessage and the
     * stopTransfer calls.
     */
    override fun stop() {
    }

    override fun cancelWithMessage(transferFile: MediaFile?, errorMsg: String?) {
        canceling = true
        client?.cancel()

        // Only when both a file and a message are given does the cancel count as a failure for
        // that file; cancel() passes nulls and so ends without a failure.
        if (transferFile != null && errorMsg != null)
            stopTransfer(transferFile, errorMsg)
        else
            stopTransferWithoutFailure()
    }

    override fun cancel() {
        cancelWithMessage(null, null)
    }

    override fun canCreateFolders(): Boolean {
        // Always false, and basePath is always null, for this provider.
        return false
    }

    override val basePath: String?
        get() = null

    override fun alertDialogResult(result: ActivityResult) {
        destinationServiceConfiguration?.let { configuration ->
            if (result.resultCode == 10)
            {
                PhotoSyncPrefs.setPreference(configuration, "fingerprint", sftpFingerprint)
                PhotoSyncPrefs.setPreference(configuration, "fingerprintcheckfailed", false)
                configuration.save()
                startTransferAfterFingerprintCheck(configuration)
            }
            else
            {
                PhotoSyncPrefs.setPreference(configuration, "fingerprintcheckfailed", true)
                configuration.save()

                stopTransfer(null, R.string.connection_different_fingerprints_error.resourceTranslation())
            }
        }
    }
}
