package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Bundle
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.releaseOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.HUDDownloading
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.tasks.RemoteFileDownloadAsyncTask
import com.elsavo.photosync.tasks.RemoteThumbnailAsyncTask
import com.elsavo.photosync.viewer.RemoteImageViewer
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import org.apache.log4j.Logger

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings, ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {

    companion object {
        val TAG: String = RemoteFileBrowserFragment::class.java.simpleName

        /**
         * Calls the constructor reflectively. Any of the caught construction failures prints a
         * stack trace and returns null instead of propagating.
         */
        fun createObject(constructor: Constructor<*>, arguments: Array<Any>): Any? {
            var `object`: Any? = null
            try {
                `object` = constructor.newInstance(*arguments)
            } catch (e: Fragment.InstantiationException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            } catch (e: java.lang.InstantiationException) {
                e.printStackTrace()
            }

            return `object`
        }
    }

    /**
     * Kept in a field so the instance registered in onResume is the same one unregistered in
     * onPause.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {}

    private var serviceConfiguration: ServiceConfiguration? = null
    private var client: AbstractPhotoSyncTransferClient? = null
    private var remoteFileLayoutManager: GridLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var downloadAsyncTask: RemoteFileDownloadAsyncTask? = null
    private var downloadType: Int = 0
    private var downloadFiles: ArrayList<RemoteFile>? = null
    private var settings: TransferSettings? = null
    private var localDownloadBucket: MediaBucket? = null
    var adapter: RemoteFileRecyclerViewAdapter? = null

    fun showImageViewer(position: Int) {
        val topActivity: Activity? = PhotoSyncApp.getTopMostActivity()
        if (topActivity != null) {
            topActivity.releaseOrientation()
        }
        val activity: Activity? = activity
        if (activity != null) {
            activity.releaseOrientation()
            // Published before the launch so the adapter is in place when the viewer starts.
            PhotoSyncApp.remoteFileAdapter = adapter
            val intent = Intent(activity, RemoteImageViewer::class.java)
            // The viewer index counts files only, so one leading slot and the folder cells are
            // removed. Example: adapter position 5 with 2 folders gives index 2.
            intent.putExtra("position", position - 1 - adapter!!.getFolderCount())
            remoteImageViewerResultContract.launch(intent)
        }
    }

    fun showActionMenu() {
        val intent = Intent(activity, ActionMenu::class.java)
        intent.putExtra("orient", 1)
        intent.putExtra("caller", "PhotoSync")
        // Counts and the download flag are stored before launch so the menu opens with the current
        // adapter totals.
        PhotoSyncApp.setRemoteNewCount(adapter!!.getNewCount())
        PhotoSyncApp.setRemoteFileCount(adapter!!.getObjectCount())
        PhotoSyncApp.setActionMenuDownload(true)
        actionMenuResultContract.launch(intent)
    }

    fun showLocalFolderSelection() {
        val bundle = Bundle()
        val activity: Activity? = activity
        if (activity != null) {
            activity.startTabletAwareActivity(
                LocalFolderSelectionActivity::class.java,
                localFolderSelectionContract,
                bundle
            )
        }
    }

    fun openRemoteContent() {
        setRecyclerViewLayout()
    }

    override fun onPause() {
        super.onPause()

        if (connectivityManager != null) {
            connectivityManager!!.unregisterNetworkCallback(networkCallback)
        }
    }

    override fun onResume() {
        // Recorded before super.onResume so this activity is the top-most one from the start of
        // resume.
        PhotoSyncApp.setTopMostActivity(getActivity())
        super.onResume()

        // A network is requested only when both a request and a connectivity manager are set.
        if (networkRequest != null) {
            if (connectivityManager != null) {
                connectivityManager!!.requestNetwork(networkRequest!!, networkCallback)
            }
        }
    }

    /**
     * Builds the transfer client lazily and caches it in client. The class is named by the
     * service's transfer client and must have a public constructor taking a ServiceConfiguration.
     * Returns null when there is no configuration, the class cannot be loaded or no such
     * constructor exists; those failures are logged, not thrown.
     */
    private fun getClient(): AbstractPhotoSyncTransferClient? {
        if (client != null) {
            return client
        } else {
            val fragment = this
            if (serviceConfiguration != null) {
                val cs = arrayOf<Class<*>>(ServiceConfiguration::class.java)
                val os = arrayOf<Any>(serviceConfiguration!!)
                var ctor: Constructor<*>? = null
                var clazz: Class<*>? = null

                try {
                    clazz =
                        Class.forName((serviceConfiguration!!.service.getTarget() as PhotoSyncService).getTransferClient())
                } catch (e: ClassNotFoundException) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                } catch (e: ExceptionInInitializerError) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                } catch (e: LinkageError) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                }

                if (clazz != null) {
                    try {
                        ctor = clazz.getConstructor(*cs)
                    } catch (e: NoSuchMethodException) {
                        if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                    } catch (e: SecurityException) {
                        if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                    }

                    if (ctor != null) {
                        val `object` = createObject(ctor, os)
                        client = `object` as AbstractPhotoSyncTransferClient
                    }

                    // Runs whenever the class was resolved, so the app-wide download client is
                    // replaced even when construction produced no client.
                    PhotoSyncApp.setDownloadClient(client)
                }
            }
            return client
        }
    }

    private var networkRequest: NetworkRequest? = null
    private var connectivityManager: ConnectivityManager? = null

    /**
     * Thumbnail loading is cancelled before the selection changes. 117 selects all files and 115
     * selects new ones; any other value keeps the current selection. The broadcast is sent in
     * every case.
     */
    protected fun startCrossTransfer(crossTransferType: Int) {
        stopThumbnailGeneration()

        when (crossTransferType) {
            117 -> {
                adapter!!.selectAll()
            }

            115 -> {
                adapter!!.selectNew()
            }
        }

        // web service cross-transfer broadcast
        val intent = Intent(Intent.ACTION_DEFAULT)
        intent.setAction("com.elsavo.photosync.webservice-cross")
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }

    /**
     * Only visible positions are checked, because only their view holders can be found; a holder
     * without a running task is skipped.
     */
    private fun stopThumbnailGeneration() {
        if (remoteFileLayoutManager != null) {
            val firstVisiblePosition = remoteFileLayoutManager!!.findFirstVisibleItemPosition()
            val lastVisiblePosition = remoteFileLayoutManager!!.findLastVisibleItemPosition()

            for (i in firstVisiblePosition..lastVisiblePosition) {
                if (recyclerView != null) {
                    val vh: RecyclerView.ViewHolder? = recyclerView!!.findViewHolderForAdapterPosition(i)
                    if (vh != null && vh is RemoteFileRecyclerViewAdapter.ViewHolder) {
                        val task: RemoteThumbnailAsyncTask? = vh.getThumbnailTask()
                        if (task != null) {
                            task.cancel(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing without a service configuration. The adapter selection must change before the
     * count is read from PhotoSyncApp, since setFilecount takes the global selection count. For
     * 111 the existing selection is counted unchanged; other download types leave the count unset.
     */
    protected fun startTransfer() {
        stopThumbnailGeneration()

        if (serviceConfiguration != null) {
            settings = TransferSettings()
            settings!!.setSourceService((serviceConfiguration!!.service.getTarget() as PhotoSyncService).getTitle())
            if (settings != null) {
                settings!!.setDevice(serviceConfiguration!!.configurationIdentifier)
            }

            if (settings != null) {
                settings!!.setActiveTransfer(1)
            }

            when (this.downloadType) {
                111 -> {
                    // Files are already selected
                    settings!!.setFilecount(PhotoSyncApp.getRemoteSelectionCount())
                }
                110 -> {
                    if (adapter != null) {
                        adapter!!.selectNew()
                    }

                    if (settings != null) {
                        settings!!.setFilecount(PhotoSyncApp.getRemoteSelectionCount())
                    }
                }
                112 -> {
                    if (adapter != null) {
                        adapter!!.selectAll()
                    }

                    if (settings != null) {
                        settings!!.setFilecount(PhotoSyncApp.getRemoteSelectionCount())
                    }
                }
            }

            // Copied into a new list, so later changes to the global selection do not alter this
            // download.
            downloadFiles = ArrayList(PhotoSyncApp.getRemoteSelections())

            // The HUD is shown only when at least one file is selected; with none, downloading
            // stays unflagged.
            if (downloadFiles!!.size > 0) {
                // The first selected file supplies the thumbnail and video flag shown with the
                // transfer settings.
                setThumbnailPath(downloadFiles!!.get(0))

                PhotoSyncApp.setDownloading(true)
                val bundle = Bundle()
                bundle.putSerializable("settings", settings)

                val activity: Activity? = activity
                if (activity != null) {
                    activity.startHUDFor(
                        HUDDownloading::class.java,
                        emptyResultContract,
                        bundle
                    )
                }
            }
        }
    }

    /**
     * Any running download task is cancelled before a new one is created. Only the first file of
     * downloadFiles is handed to the task, and the client comes from PhotoSyncApp, set by
     * getClient.
     */
    protected fun prepareTransferDone() {
        if (downloadAsyncTask != null) {
            downloadAsyncTask!!.cancel(true)
        }

        if (downloadFiles != null && downloadFiles!!.size > 0) {
            val client = PhotoSyncApp.getDownloadClient()
            if (client != null) {
                if (serviceConfiguration != null) {
                    downloadAsyncTask =
                        RemoteFileDownloadAsyncTask(
                            client,
                            settings,
                            localDownloadBucket,
                            this,
                            "remoteFileDownloadTask",
                            serviceConfiguration!!
                        )

                    // Files that need serial execution go through cancelAndExecuteOnExecutor; all
                    // others use plain execute.
                    if (downloadFiles!!.get(0).requiresSerialExecution) {
                        if (downloadAsyncTask != null) {
                            downloadAsyncTask!!.cancelAndExecuteOnExecutor(downloadFiles!!.get(0))
                        }
                    } else {
                        if (downloadAsyncTask != null) {
                            downloadAsyncTask!!.execute(downloadFiles!!.get(0))
                        }
                    }
                }
            }
        }
    }

    /**
     * A null file clears the thumbnail path and video flag but leaves the file identifier as it
     * was.
     */
    protected fun setThumbnailPath(f: RemoteFile?) {
        if (f == null) {
            if (settings != null) {
                settings!!.setThumbnailPath(null)
            }
            if (settings != null) {
                settings!!.setVideo(false)
            }
        } else {
            if (settings != null) {
                settings!!.setFileIdentifier(f.getFileIdentifier())
            }
            if (settings != null) {
                settings!!.setThumbnailPath(f.getRepresentation().getCustomSquareThumbnailPath().getAbsolutePath())
            }
            if (settings != null) {
                settings!!.setVideo(f.isVideo())
            }
        }
    }

    /**
     * Shows the error dialog with statusText as its message and only a cancel button, using the
     * same dialog type as the storage failure.
     */
    fun handleFileDownloadFailure(
        currentTransfer: RemoteFile?,
        statusCode: Int,
        statusText: String?
    ) {
        val alertDialogBundle = Bundle()
        alertDialogBundle.putString("ttitle", R.string.error.resourceTranslation())
        alertDialogBundle.putString("tmessage", statusText)
        alertDialogBundle.putString(
            "tnegative",
            R.string.cancel.resourceTranslation()
        )
        alertDialogBundle.putInt("dialogtype", 2)
        val activity: Activity? = activity
        if (activity != null) {
            activity.startAlertDialogFor(emptyResultContract, alertDialogBundle)
        }
    }

    fun handleFileDownloadStoreFailure(currentTransfer: RemoteFile?) {
        // show alert dialog letting user know the downloaded file could not be stored
        val alertDialogBundle = Bundle()
        alertDialogBundle.putString("ttitle", R.string.error.resourceTranslation())
        alertDialogBundle.putString("tmessage", R.string.error_storing_downloaded_file.resourceTranslation())
        alertDialogBundle.putString("tnegative", R.string.cancel.resourceTranslation())
        alertDialogBundle.putInt("dialogtype", 2)
        val activity: Activity? = activity
        if (activity != null) {
            activity.startAlertDialogFor(emptyResultContract, alertDialogBundle)
        }
    }
}
