package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.HistorySelectionActivity
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteInputStreamManager
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Collections

abstract class RemoteFileBrowserFragment() : AlbumContentBaseFragment(),
    RemoteContentGridSettings, ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {

    private var recyclerView: RecyclerView? = null
    private var adapter: RemoteFileRecyclerViewAdapter? = null
    private var serviceConfiguration: ServiceConfiguration? = null

    private var isGallery: Boolean = false
    private var multiselectionSnackbar: Snackbar? = null
    private var multiSelection = false
    private var multiSelectionStart = -1
    private var loaderException: Exception? = null

    private var client: AbstractPhotoSyncTransferClient? = null
    private var deleteSelections: ArrayList<RemoteFile>? = null

    companion object {
        private val TAG = PhotoSyncApp.getTag(RemoteFileBrowserFragment::class.java)
    }

    private var connectivityManager: ConnectivityManager? = null
    private val networkCallback: ConnectivityManager.NetworkCallback

    private val refreshReceiver: BroadcastReceiver = MyReceiver()

    private val usbCameraConnectionLostReceiver: BroadcastReceiver = USBCameraConnectionLostReceiver()

    private val startCrossTransferSendReceiver: BroadcastReceiver = StartCrossTransferSendReceiver()

    private val startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()

    private val viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()

    private val cancelDownloadReceiver: BroadcastReceiver = CancelDownloadReceiver()

    private val stopDownloadReceiver: BroadcastReceiver = StopDownloadReceiver()

    private val crossContinueTransferReceiver: BroadcastReceiver = CrossContinueTransferReceiver()

    private val startWebServiceCrossTransferReceiver: BroadcastReceiver = StartWebServiceCrossTransferReceiver()

    private val remoteErrorReceiver: BroadcastReceiver = RemoteErrorReceiver()

    private val setViewLayoutReceiver: BroadcastReceiver = SetViewLayoutReceiver()

    private val remoteServiceStartCrossTransferReceiver: BroadcastReceiver = RemoteServiceStartCrossTransferReceiver()

    private val uiScope = CoroutineScope(Dispatchers.Main)

    private val setViewFilterReceiver: BroadcastReceiver = SetViewFilterReceiver()

    private val setViewOrderReceiver: BroadcastReceiver = SetViewOrderReceiver()

    private var foregroundListener: Foreground.Listener? = null

    fun loadDirectory(remoteFiles: ArrayList<RemoteFile>?, appendData: Boolean) {
        // getString and the other context-bound calls throw IllegalStateException once the
        // fragment is detached. The catch at the end then drops the whole update.
        try {
            // Streams opened for the previous listing are closed before it is replaced.
            RemoteInputStreamManager.closeAllStreams()

            // Any multi-selection in progress belongs to the old listing, so it is reset.
            multiselectionSnackbar?.dismiss()
            multiSelectionStart = -1
            multiSelection = false

            // A null list means loading failed. The user is asked about loading the root instead.
            if (remoteFiles == null) {
                hideProgress()

                // This default is used when there is no loader exception or it has no message.
                var cause = getString(R.string.unknown_error)
                try {
                    cause = loaderException?.message ?: getString(R.string.unknown_error)
                } catch (npe: NullPointerException) {
                    // Retain default cause
                }
                // The last history entry is the directory that failed to load, so the history must
                // not be empty here.
                val name = dirHistory[dirHistory.size - 1].decryptedFilename
                val alertMessage: String = String.format(getString(R.string.album_not_found_load_root_instead), name, cause, PhotoSyncPrefs.appName())

                val bundle = Bundle()
                bundle.putString("ttitle", resourceTranslation(R.string.error))
                bundle.putString("tmessage", alertMessage)
                bundle.putString("tpositive", resourceTranslation(R.string.yes))
                bundle.putString("tnegative", resourceTranslation(R.string.no))
                bundle.putInt("dialogtype", 2)
                activity?.startAlertDialogFor(loadDirectoryErrorResultContract, bundle)

                // This runs as soon as the dialog is started, not after the user answers it.
                restoreDirHistory()
            } else {
                setRoot(isRootDirectory())
                // Appending adds a further page to the current listing. A fresh listing first
                // clears remote selections, which may point at entries that are no longer shown.
                if (appendData) {
                    getAdapter()?.appendEntries(remoteFiles, moreToCome)
                } else {
                    PhotoSyncApp.clearRemoteSelections()
                    notifyRemoveEach()
                    getAdapter()?.setEntries(remoteFiles, moreToCome)
                }
                try {
                    // In gallery mode the import button is hidden at the root. The path selector
                    // is hidden at the root in both modes.
                    if (isGallery()) {
                        if (isRootDirectory()) {
                            (activity as RemoteFileBrowserActivity?)!!.importButton?.visibility = View.INVISIBLE
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.GONE
                        } else {
                            (activity as RemoteFileBrowserActivity?)!!.importButton?.visibility = View.VISIBLE
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.VISIBLE
                        }
                    } else {
                        if (isRootDirectory()) {
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.GONE
                        } else {
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.VISIBLE
                        }
                    }
                } catch (npe: NullPointerException) {
                    Log.e(TAG, "Null pointer exception accessing the toolbar" + PhotoSyncApp.getExceptionMessage(npe, ": "))
                }
                hideProgress()

                setRecyclerViewLayout()
                setBreadcrumbs()
                setFolderStatus()

                // Deferred until the recycler view has handled the entries just set.
                recyclerView?.post(this::setActionMenuButtons)

                // Counts are published only after the adapter holds the new entries.
                getAdapter()?.newCount?.let { PhotoSyncApp.setRemoteNewCount(it) }
                getAdapter()?.getObjectCount()?.let { PhotoSyncApp.setRemoteFileCount(it) }
            }
        } catch (ise: IllegalStateException) {
        }
    }

    /**
     * Rewrites names in place and does nothing without a service configuration. The parent folder
     * name is only decrypted for files whose own name was encrypted, and it is kept unchanged when
     * the parent is not reported as encrypted.
     */
    open fun decryptNameIfNecessary(files: ArrayList<RemoteFile>) {
        val serviceConfiguration = this.serviceConfiguration ?: return
        for (remoteFile in files) {
            val decryptionResult = TBAssetEncryptorDecryptor.decryptName(remoteFile.filename, serviceConfiguration, remoteFile.isDirectory)
            remoteFile.decryptedFilename = decryptionResult.first
            remoteFile.hasEncryptedName = decryptionResult.second
            if (decryptionResult.second) {
                val parentDecryptionResult = TBAssetEncryptorDecryptor.decryptName(remoteFile.parentFolderName, serviceConfiguration, true)
                if (parentDecryptionResult.second) {
                    remoteFile.decryptedParentFolderName = parentDecryptionResult.first
                }
            }
        }
    }

    /**
     * Shows folder selection
     */
    fun showFolderSelection(parent: View) {
        val extras = Bundle()
        // Prepare directory names from history in the correct order
        val names = ArrayList<String>()
        // Inserting at index 0 lists the newest directory first, so "selected" 0 is the current
        // directory.
        for (dir in dirHistory) {
            names.add(0, dir.decryptedFilename)
        }
        extras.putStringArrayList("names", names)
        serviceConfiguration?.id?.let { extras.putLong("config", it) }
        extras.putInt("selected", 0)
        activity?.startTabletAwareActivity(HistorySelectionActivity::class.java, historyResultContract, extras)
    }

    fun openParentFolder() {
        // Thumbnail generation for the current folder is stopped before leaving it. openRootFolder
        // does not do this.
        cancelAllRemoteOperations()
        changeToParentFolder() // Goto parent folder
        reloadDirectory(false)
    }

    fun openRootFolder() {
        changeToRootFolder() // Goto root folder
        reloadDirectory(false)
    }

    /**
     * Root when the history holds at most one entry, which includes an empty history.
     */
    override fun isRootDirectory(): Boolean {
        return (dirHistory.size <= 1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {

            // Only the refresh receiver is registered here, while onDestroy unregisters all of
            // them.
            var filter = IntentFilter("com.elsavo.photosync.preparing-broadcast")
            ReceiverManager.registerReceiver(refreshReceiver, filter)

            initRecyclerView()
            setActionMenuButtons()
            handleEmptyContent()

        }
    }

    protected fun cancelAllRemoteOperations() {
        stopThumbnailGeneration()
    }

    override fun onDestroy() {
        super.onDestroy()

        // All unregistrations share one try, so the first failing call skips every receiver after
        // it.
        try {
            Foreground.removeListener(foregroundListener)
            ReceiverManager.unregisterReceiver(startWebServiceCrossTransferReceiver)
            ReceiverManager.unregisterReceiver(remoteErrorReceiver)
            ReceiverManager.unregisterReceiver(viewerItemChangedReceiver)
            ReceiverManager.unregisterReceiver(usbCameraConnectionLostReceiver)
            ReceiverManager.unregisterReceiver(startCrossTransferSendReceiver)
            ReceiverManager.unregisterReceiver(startDeviceSearchReceiver)
            ReceiverManager.unregisterReceiver(cancelDownloadReceiver)
            ReceiverManager.unregisterReceiver(stopDownloadReceiver)
            ReceiverManager.unregisterReceiver(setViewLayoutReceiver)
            ReceiverManager.unregisterReceiver(setViewFilterReceiver)
            ReceiverManager.unregisterReceiver(setViewOrderReceiver)
            ReceiverManager.unregisterReceiver(crossContinueTransferReceiver)
            ReceiverManager.unregisterReceiver(remoteServiceStartCrossTransferReceiver)
            ReceiverManager.unregisterReceiver(refreshReceiver)
        } catch (e: Exception) {
            // Catch exception when receiver not registered
        }
        // The network callback is only unregistered when a connectivity manager was set.
        if (connectivityManager != null) {
            try {
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                // Catch exception when receiver not registered
            }
        }
    }

    override fun onNavigationItemSelected(position: Int, arg1: Long): Boolean {
        if (dirHistory != null) {
            // Reverses dirHistory in place so that position 0 is the most recent directory,
            // matching the names list built in showFolderSelection. The history stays reversed
            // after this call.
            Collections.reverse(dirHistory)
            var i = 0
            for (directory in dirHistory) {
                if (i == position) {
                    // Go up in history until we reach the selected directory
                    if (directory != null && directory.isDirectory) {
                        changeDirectory(directory, false)
                        reloadDirectory(false)
                    }
                    break
                }
                i++
            }
        }
        return false
    }

    fun deleteObject(f: RemoteFile?) {
        // The result arrives through onFileDeleteSuccess or onFileDeleteFailure on this fragment.
        showProgress()
        val deleteFile = f ?: return
        getClient()?.deleteRemoteFile(deleteFile, this)
    }

    fun deleteSelectedObjects() {
        showProgress()
        startDeleteProcess()
    }

    /**
     * Deletes one selection at a time. The copy is consumed by onFileDeleteSuccess, which drops
     * the head and starts the next deletion. With 3 selections there are 3 client calls, and
     * refresh runs after the third.
     */
    protected fun startDeleteProcess() {
        val remoteSelections = PhotoSyncApp.getRemoteSelections()
        if (remoteSelections != null) {
            deleteSelections = ArrayList(remoteSelections)
            val deleteSelections = this.deleteSelections
            if (deleteSelections != null) {
                if (deleteSelections.size > 0) {
                    getClient()?.deleteRemoteFile(deleteSelections.first(), this)
                }
            }
        }
    }

    override fun onFileDeleteSuccess(statusCode: Int, statusText: String) {
        // A null list means a single deleteObject call, so there is nothing further to chain and
        // only a refresh is needed.
        val deleteSelections = this.deleteSelections ?: return refresh()
        if (deleteSelections.size > 0) {
            deleteSelections.removeAt(0)
        }
        if (deleteSelections.size > 0) {
            // Without a client the chain cannot continue, so the view refreshes with the remaining
            // selections undeleted.
            getClient()?.deleteRemoteFile(deleteSelections.first(), this) ?: refresh()
        } else {
            refresh()
        }
    }

    /**
     * A failure ends the chain, and later selections are not attempted. Work runs on the main
     * dispatcher because it touches views and dialogs.
     */
    override fun onFileDeleteFailure(statusCode: Int, statusText: String) {
        uiScope.launch {
            hideProgress()
            val bundle = Bundle()
            bundle.putString("ttitle", resourceTranslation(R.string.warning))
            bundle.putString("tmessage", statusText)
            bundle.putString("tpositive", resourceTranslation(R.string.ok))
            bundle.putInt("dialogtype", 0)
            activity?.startAlertDialogFor(emptyResultContract, bundle)
            refresh()
        }
    }

    fun setActionMenuButtons() {

        val attachedActivity: Activity = activity ?: return
        // Assumes the host activity is a RemoteFileBrowserActivity.
        val overflowMenu = (attachedActivity as RemoteFileBrowserActivity).overflowMenu
        val actionButton = (attachedActivity as RemoteFileBrowserActivity).closeButton
        attachedActivity.run {
            actionButton?.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.toolbar_icon_close_light,
                    R.drawable.toolbar_icon_close_dark
                )
            )
            overflowMenu?.setOnClickListener(
                OverflowMenuClickListener(
                    this,
                    overflowMenu
                )
            )
            actionButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Closing cancels, reports RESULT_CANCELED and finishes the activity.
                    cancel()
                    setResult(Activity.RESULT_CANCELED)
                    (this@run as RemoteFileBrowserActivity).finish()
                }
            })
        }
    }
}
