package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.tasks.RemoteFileDownloadAsyncTask
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings, ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {

    private var settings: TransferSettings? = null
    private var localDownloadBucket: MediaBucket? = null
    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null
    private var downloadAsyncTask: RemoteFileDownloadAsyncTask? = null
    var adapter: RemoteFileRecyclerViewAdapter? = null
    private var downloadFiles: ArrayList<RemoteFile>? = null
    private var _reauthResultcode: Int = -1

    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var serviceConfiguration: ServiceConfiguration? = null

    /**
     * Any broadcast this receiver gets cancels the download. The intent's contents are not read.
     */
    private inner class CancelDownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            cancel()
        }
    }

     fun handleFileDownloadSuccess(currentTransfer: RemoteFile) {
         // A file has reported it is transferred. We should continue with the next file,
         // if there is one left

         if (currentTransfer.parent != null) {
            // Get the current index of the file in the parent folder contents list
            val index = currentTransfer.parent!!.assets.indexOf(currentTransfer)

            // If the indexOf returns last index of array, or higher, we know we are
            // downloading the last file in the folder
            if (index >= currentTransfer.parent!!.assets.size - 1) {
                // This is the last item in the folder, so we should clean up
                cleanupAfterSuccessfulTransfer(currentTransfer.parent)
            } else {
                // There are more files available in the folder, we should take the next one and start downloading it
                val nextFile = currentTransfer.parent!!.assets[index+1];

                setThumbnailPath(nextFile);

                // The filechange broadcast carries the current settings so receivers see the
                // counters as they stand before the next file starts.
                val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
                broadcastIntent.putExtra("settings", settings)
                broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
                PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

                // The previous task is cancelled before the reference is replaced, so only one
                // download task stays referenced here.
                downloadAsyncTask?.cancel(true)

                // Nothing is started unless both the download client and serviceConfiguration are
                // set. The !! inside relies on these checks.
                PhotoSyncApp.downloadClient?.let {
                    serviceConfiguration?.let {
                        downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                        // Files that need serial execution go through cancelAndExecuteOnExecutor
                        // instead of execute.
                        if (nextFile.requiresSerialExecution) {
                            downloadAsyncTask?.cancelAndExecuteOnExecutor(nextFile)
                        } else {
                            downloadAsyncTask?.execute(nextFile)
                        }
                    }
                }
            }
        } else if (currentTransfer.assets.size > 0) {
             // The transfer is a collection of files without a parent folder
             // Download the first one
                val nextFile = currentTransfer.assets[0];

                setThumbnailPath(nextFile);

                val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
                broadcastIntent.putExtra("settings", settings)
                broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
                PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

                downloadAsyncTask?.cancel(true)

                PhotoSyncApp.downloadClient?.let {
                    serviceConfiguration?.let {
                        downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                        if (nextFile.requiresSerialExecution) {
                            downloadAsyncTask?.cancelAndExecuteOnExecutor(nextFile)
                        } else {
                            downloadAsyncTask?.execute(nextFile)
                        }
                    }
                }
        } else {
            // We just downloaded an individual file
            cleanupAfterSuccessfulTransfer(currentTransfer)
        }
    }

    /**
     * Marks f as no longer selected or new, counts it as a photo or video, then either ends the
     * whole transfer or starts downloadFiles' next entry. f and settings must not be null.
     */
    protected fun cleanupAfterSuccessfulTransfer(f: RemoteFile?) {
        f!!.isSelected = false
        f.setNewAndSave(false)

        if (f.isVideo) {
            settings!!.receivedvideos = settings!!.receivedvideos + 1
        } else {
            settings!!.receivedphotos = settings!!.receivedphotos + 1
        }

        // The last counted file is done, so the stop state is broadcast and the list is refreshed.
        // No further task is started.
        if (settings!!.activeTransfer == settings!!.filecount) {
            val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
            broadcastIntent.putExtra("transfer-state", "transfer-state-stop")
            broadcastIntent.putExtra("settings", this.settings)
            PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

            refreshAfterTransfer()
         } else {
            val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
            settings!!.activeTransfer = settings!!.activeTransfer + 1
            // activeTransfer is 1-based, so after the increment it indexes the next file. For
            // example, with activeTransfer 2 and filecount 3 it becomes 3, and downloadFiles[2],
            // the third file, is shown and downloaded.
            setThumbnailPath(downloadFiles!![settings!!.activeTransfer-1])
            broadcastIntent.putExtra("settings", this.settings)
            broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
            PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

            downloadAsyncTask?.cancel(true)

            PhotoSyncApp.downloadClient?.let {
                serviceConfiguration?.let {
                    downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                    if (downloadFiles!![settings!!.activeTransfer - 1].requiresSerialExecution) {
                        downloadAsyncTask?.cancelAndExecuteOnExecutor(downloadFiles!![settings!!.activeTransfer - 1])
                    } else {
                        downloadAsyncTask?.execute(downloadFiles!![settings!!.activeTransfer - 1])
                    }
                }
            }
        }
    }

    fun refreshAfterTransfer() {
         PhotoSyncApp.downloading = false

         // The adapter is notified from the main dispatcher, since RecyclerView updates must
         // happen on the UI thread. The downloading flag is cleared before this.
         uiScope.launch {
            adapter?.let {
                it.notifyItemRangeChanged(0, it.itemCount)
                setFolderStatus()
            }
        }
    }

    /**
     * The listener and result code are kept before launching so the contract's result handler can
     * use them. A null intent stores them without launching anything.
     */
    fun handleReAuthentication(listener: AbstractPhotoSyncTransferClient.ReAuthenticationListener?, intent: Intent?, resultcode: Int) {
        _reauthListener = listener
        _reauthResultcode = resultcode
        if (intent != null) {
            reAuthenticationResultContract.launch(intent)
        }
    }

    fun reauthenticationSuccess() {
        refresh()
    }

    fun reauthenticationFailure() {
        val translationBundle = Bundle()
        translationBundle.putString("ttitle", resourceTranslation(R.string.error))
        translationBundle.putString("tmessage", String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
        translationBundle.putString("tnegative", resourceTranslation(R.string.cancel))
        translationBundle.putInt("dialogtype", 2)

        activity?.let {
            it.startAlertDialogFor(emptyResultContract, translationBundle)
        }

        // The progress indicator is hidden whether or not an activity was attached to show the
        // dialog.
        hideProgress()
    }

    fun handleOnResume() {
    }

    @Throws(JSONException::class)
    abstract fun initDirHistory()

    abstract fun changeToParentFolder()

    abstract fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean)

    /**
     * Directories always sort before files. Date sorts break ties by locale-aware name in
     * ascending order in both directions.
     */
    fun compare(f1: RemoteFile, f2: RemoteFile): Int {
        serviceConfiguration?.let {
            val ext1 = fileExtension(f1.decryptedFilename)
            val ext2 = fileExtension(f2.decryptedFilename)

            if (f1.isDirectory && f2.isDirectory) {
                if (it.sortFiles == "date_asc") {
                    val result = f1.creationDate.compareTo(f2.creationDate)
                    return if (result == 0) {
                        // A new Collator for the default locale is fetched on every comparison, so
                        // name order follows the device locale.
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "date_desc") {
                    val result = f2.creationDate.compareTo(f1.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "name_asc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                } else if (it.sortFiles == "name_desc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f2.decryptedFilename, f1.decryptedFilename)
                } else if (it.sortFiles == "size_asc") {
                    // For directories, the size sorts compare names ignoring case instead of
                    // length.
                    return f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                } else if (it.sortFiles == "size_desc") {
                    return f2.decryptedFilename.compareTo(f1.decryptedFilename, true)
                } else if (it.sortFiles == "extension_asc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext1.compareTo(ext2, true)
                    }
                } else if (it.sortFiles == "extension_desc") {
                    // Equal extensions fall back to ascending name order even in the descending
                    // sort.
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext2.compareTo(ext1, true)
                    }
                }
            } else if (f1.isDirectory && !f2.isDirectory) {
                return -1
            } else if (!f1.isDirectory && f2.isDirectory) {
                return 1
            } else if (!f1.isDirectory && !f2.isDirectory) {
                if (it.sortFiles == "date_asc") {
                    val result = f1.creationDate.compareTo(f2.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "date_desc") {
                    val result = f2.creationDate.compareTo(f1.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "name_asc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                } else if (it.sortFiles == "name_desc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f2.decryptedFilename, f1.decryptedFilename)
                    } else if (it.sortFiles == "size_asc") {
                    // Files of equal length compare as 0, with no name tiebreak.
                    return when {
                        (f1.length < f2.length) -> -1
                        (f1.length == f2.length) -> 0
                        else -> 1
                    }
                    } else if (it.sortFiles == "size_desc") {
                    return when {
                        (f2.length < f1.length) -> -1
                        (f1.length == f2.length) -> 0
                        else -> 1
                    }
                    } else if (it.sortFiles == "extension_asc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext1.compareTo(ext2, true)
                    }
                    } else if (it.sortFiles == "extension_desc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext2.compareTo(ext1, true)
                    }
                }
            }
        }
        // Reached when serviceConfiguration is null or sortFiles has an unrecognised value. Every
        // pair then compares equal, so a stable sort keeps the existing order.
        return 0
    }
}
