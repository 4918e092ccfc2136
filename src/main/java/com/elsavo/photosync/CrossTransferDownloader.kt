/*
 * Base for a step that downloads remote files one at a time into temporary files, decrypts them
 * when needed and passes each one on as a MediaFile to be uploaded. init is left to subclasses.
 * service, serviceConfiguration and client must be set before downloadRemoteFile runs, and with no
 * client nothing is downloaded. Each call handles the entry at downloadCounter on the IO
 * dispatcher and reports through listener. The next file starts only when downloadRemoteFile is
 * called again.
 */
package com.elsavo.photosync

import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.CrossTransferListener
import com.elsavo.util.FileUtil
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class CrossTransferDownloader {
    lateinit var service: PhotoSyncService
    lateinit var serviceConfiguration: ServiceConfiguration
    var downloadList: List<RemoteFile> = ArrayList()
    var listener: CrossTransferListener? = null
    /**
     * True from the start of a file's download until its success or failure callback;
     * isDownloading reports it.
     */
    protected var downloading = false
    /**
     * Index of the next file in downloadList; it is advanced before the transfer starts, so a
     * failed file is not retried by the next call.
     */
    var downloadCounter = 0
    var client: AbstractPhotoSyncTransferClient? = null

    fun isDownloading(): Boolean {
        return downloading
    }

    fun cancel() {
        client?.cancel()
    }

    abstract fun init(
            service: PhotoSyncService,
            serviceConfiguration: ServiceConfiguration,
            downloadList: List<RemoteFile>,
            listener: CrossTransferListener?
    )

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    fun downloadRemoteFile() {
        networkScope.launch {
            // Past the end of the list a call does nothing and reports nothing.
            if (downloadCounter < downloadList.size) {
                downloading = true
                val remoteFile = downloadList[downloadCounter]
                listener?.onDownloadStart(remoteFile)
                val tempFile = TemporaryDataManager.getTemporaryFile("", remoteFile.filename, "")
                downloadCounter++
                if (tempFile != null) {
                    client?.downloadRemoteFileToTempfile(remoteFile, tempFile, object :
                        AbstractPhotoSyncTransferClient.DownloadFileListener {
                        override fun onFileDownloadSuccess(file: RemoteFile, statusCode: Int, statusText: String) {
                            downloading = false
                            listener?.onDownloadSuccess(remoteFile)

                            // Ensure that the downloaded file is decrypted if needed
                            if (TBAssetEncryptorDecryptor.decryptFileIfNecessary(tempFile, serviceConfiguration)) {
                                // Decryption failed
                                downloading = false
                                listener?.onDownloadError(remoteFile, IOException("Decryption of encrypted file failed"))
                                return
                            }
                            // decryptedFilename gives both the name of the local copy and its
                            // guessed mimetype.
                            val mediaFile = MediaFile.createFromFile(tempFile, FileUtil.mimetype(remoteFile.decryptedFilename), remoteFile.decryptedFilename)
                            // Keep remote videos marked as video after the download
                            if (remoteFile.isVideo() && !mediaFile.isVideo()) {
                                mediaFile.mimetype = "video/mp4"
                            }
                            // Links the local copy back to its remote origin before the listener
                            // receives it.
                            mediaFile.crossTransferSource = remoteFile
                            listener?.onUploadFileAdded(mediaFile)
                        }

                        override fun onFileDownloadFailure(file: RemoteFile, statusCode: Int, statusText: String) {
                            downloading = false
                            listener?.onDownloadError(remoteFile, IOException(statusText))
                        }

                        override fun onFileDownloadProgress(file: RemoteFile, current: Long, total: Long) {
                            // Progress is reported as a fraction, so 512 of 2048 bytes is 0.25.
                            listener?.onDownloadProgress(file, current.toDouble() / total.toDouble())
                        }
                    }, null)
                }
            }
        }
    }

}
