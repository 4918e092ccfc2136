/*
 * Downloads one remote file into a temporary file and then stores it in a local media bucket,
 * using the transfer client's listener callbacks. doInBackground starts the download and blocks on
 * a latch until a terminal callback (success or failure) has run its handling. Progress callbacks
 * go through publishProgress to onProgressUpdate, which sends throttled progress broadcasts. Every
 * failure or cancellation path deletes the temporary file and sends a stop broadcast, and most
 * also notify the browser fragment.
 */
package com.elsavo.photosync.tasks

import android.content.Intent
import com.elsavo.background.CoroutinesAsyncTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.administration.TemporaryDataManager
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.fragments.RemoteFileBrowserFragment
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

/**
 * The bucket and fragment are nullable but dereferenced with !! in the callbacks, so the callbacks
 * that use them need them set.
 */
class RemoteFileDownloadAsyncTask(
    private val client: AbstractPhotoSyncTransferClient,
    val transferSettings: TransferSettings?,
    val localDownloadBucket: MediaBucket?,
    val remoteFileBrowserFragment: RemoteFileBrowserFragment?,
    taskname: String,
    val config: ServiceConfiguration
) :
    CoroutinesAsyncTask<RemoteFile, Long, Void?>(taskname) {
    /**
     * Set in doInBackground and read later from the listener callbacks.
     */
    private var remoteFile: RemoteFile? = null
    private var temporaryDownload: File? = null

    /**
     * Percentage of the last progress broadcast, kept as the reference for the throttle.
     */
    private var transferPct: Double = 0.0

    override fun onPreExecute() {
    }

    override fun onProgressUpdate(vararg values: Long?) {
        values.let {
            it[0]?.toLong()?.let { current ->
                it[1]?.toLong()?.let { total ->

                    val pct = if (total > 0) (current * 100.0/(total*1.0)) else 0.0
                    // Broadcast only when the percentage moved by more than two points
                    if (total > 0 && abs(pct - transferPct) > 2.0) {
                        // Only a broadcast moves the reference. With a total of 1000, current 25
                        // gives 2.5 against 0 and broadcasts. Current 40 then gives 4.0, which is
                        // only 1.5 from 2.5, so nothing is sent.
                        transferPct = pct
                        val intent = Intent("com.elsavo.photosync.downloading-broadcast")
                        intent.putExtra("transfer-state", "transfer-state-progress")
                        intent.putExtra("settings", transferSettings)
                        intent.putExtra("transfer-file-current", current)
                        intent.putExtra("transfer-file-total", total)
                        PhotoSyncApp.appContext.sendBroadcast(intent)
                    }
                }
            }
        }
    }

    override fun doInBackground(vararg params: RemoteFile?): Void? {
        // Only the first parameter is used, and it must be non-null because of the !! below.
        remoteFile = params[0]

        // The temporary file takes the remote file's extension.
        temporaryDownload = TemporaryDataManager.getTemporaryFile(remoteFile!!.getExtension())

        // Each terminal callback counts down once, which releases the await below. Progress
        // callbacks never count down.
        val countDownLatch = CountDownLatch(1)
        client.downloadRemoteFileToTempfile(remoteFile!!, temporaryDownload!!, object : AbstractPhotoSyncTransferClient.DownloadFileListener {

            override fun onFileDownloadSuccess(f: RemoteFile, statusCode: Int, statusText: String) {
                // Cancellation is checked only once the download has finished. The file is
                // discarded and a stop is broadcast, but the fragment is not told.
                if (isCancelled) {
                    if (temporaryDownload != null) temporaryDownload!!.delete()
                    val intent = Intent("com.elsavo.photosync.downloading-broadcast")
                    intent.putExtra("transfer-state", "transfer-state-stop")
                    intent.putExtra("settings", transferSettings)
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                    countDownLatch.countDown()
                    return
                }

                // A true result takes the same cleanup and store-failure path as a failed store
                // below.
                if (TBAssetEncryptorDecryptor.decryptFileIfNecessary(temporaryDownload!!, config)) {
                    if (temporaryDownload != null) temporaryDownload!!.delete()
                    val intent = Intent("com.elsavo.photosync.downloading-broadcast")
                    intent.putExtra("transfer-state", "transfer-state-stop")
                    intent.putExtra("settings", transferSettings)
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                    remoteFileBrowserFragment!!.handleFileDownloadStoreFailure(remoteFile)
                    countDownLatch.countDown()
                    return
                }

                val createdFilenames = arrayListOf<String?>()
                var res =
                    localDownloadBucket!!.storeTempfile(
                        temporaryDownload!!,
                        remoteFile!!.decryptedFilename,
                        remoteFile!!.isVideo(),
                        remoteFile!!.creationDate.time,
                        createdFilenames
                    )

                // The temporary file is deleted whether or not the store succeeded.
                temporaryDownload?.delete()

                if (res) {
                    remoteFileBrowserFragment!!.handleFileDownloadSuccess(remoteFile!!)
                }
                else {
                    if (temporaryDownload != null) temporaryDownload!!.delete()
                    val intent = Intent("com.elsavo.photosync.downloading-broadcast")
                    intent.putExtra("transfer-state", "transfer-state-stop")
                    intent.putExtra("settings", transferSettings)
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                    remoteFileBrowserFragment!!.handleFileDownloadStoreFailure(remoteFile)
                }
                countDownLatch.countDown()
            }

            // The HTTP-style status code and text from the client go to the fragment unchanged.
            override fun onFileDownloadFailure(f: RemoteFile, statusCode: Int, statusText: String) {
                if (temporaryDownload != null) temporaryDownload!!.delete()
                val intent = Intent("com.elsavo.photosync.downloading-broadcast")
                intent.putExtra("transfer-state", "transfer-state-stop")
                intent.putExtra("settings", transferSettings)
                PhotoSyncApp.appContext.sendBroadcast(intent)
                remoteFileBrowserFragment!!.handleFileDownloadFailure(remoteFile, statusCode, statusText)
                countDownLatch.countDown()
            }

            override fun onFileDownloadProgress(f: RemoteFile, current: Long, total: Long) {
                if (!isCancelled) {
                    // After cancellation, progress is no longer published, so no further progress
                    // broadcasts are sent.
                    publishProgress(current, total)
                }
            }
        }, this)

        try {
            // The wait has no timeout. If no terminal callback fires, the background work stays
            // blocked here.
            countDownLatch.await()
        } catch (e: InterruptedException) {
        }

        // An interrupt ends the wait early. The task still returns null, even if the callback has
        // not finished.
        return null
    }

    override fun onPostExecute(aVoid: Void?) {
    }

    override fun onCancelled(aVoid: Void?) {
    }

    companion object {
        val TAG: String = "RemoteFileDownloadAsyncTask"
    }
}
