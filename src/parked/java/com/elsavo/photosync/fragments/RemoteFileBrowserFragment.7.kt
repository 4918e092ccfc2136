package com.elsavo.photosync.fragments

import android.content.res.Configuration
import android.view.View
import android.view.ViewStub
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.tasks.RemoteFileDownloadAsyncTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings, ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {
    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var isGallery = false

    private var showIcon = true

    private var serviceConfiguration: ServiceConfiguration? = null

    fun redraw() {
        if (adapter == null) return
        // Adapter notifications are posted to the main thread, so this may be called from any
        // thread.
        uiScope.launch {
            setFolderStatus()
            // Refreshes only the visible rows; with first 3 and last 7 the count is 7 - 3 + 1 = 5.
            adapter?.notifyItemRangeChanged(firstVisibleItemPosition, lastVisibleItemPosition - firstVisibleItemPosition + 1)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (recyclerView != null) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> setRecyclerViewLayout()
                else -> setRecyclerViewLayout()
            }
        }
    }

    fun selectFilter(value: Int) {
        reloadDirectory(false)
    }

    fun changeSortOrder(order: String?) {
        reloadDirectory(false)
    }

    /**
     * Disables the path, icon, menu and import controls until hideProgress re-enables them.
     */
    fun showProgress() {
        uiScope.launch {
            setLoading(true)
            val activity = activity
            if (activity != null && activity is RemoteFileBrowserActivity) {
                activity.pathInfoTitle?.isEnabled = false
                activity.pathInfoSelector?.isEnabled = false
                activity.toolbarIcon?.isEnabled = false
                activity.overflowMenu?.isEnabled = false
                activity.importButton?.isEnabled = false
            }
            showRefreshStatus()
        }
    }

    fun hideProgress() {
        uiScope.launch {
            val activity = activity
            if (activity != null && activity is RemoteFileBrowserActivity) {
                activity.pathInfoTitle?.isEnabled = true
                activity.pathInfoSelector?.isEnabled = true
                activity.toolbarIcon?.isEnabled = true
                activity.overflowMenu?.isEnabled = true
                activity.importButton?.isEnabled = true
            }
            // The refresh indicator is hidden before the loading flag clears, the reverse of the
            // order in showProgress.
            hideRefreshStatus()
            setLoading(false)
        }
    }

    fun cancel() {
        // Interrupts the running download before stopping remote operations, then refreshes to
        // show the partial result.
        downloadAsyncTask?.cancel(true)
        cancelAllRemoteOperations()
        refreshAfterTransfer()
    }

    private var noMediaFoundView: View? = null

    private fun handleEmptyContent() {
        val activity = activity
        if (activity != null) {
            // The placeholder appears only when there are neither regular nor special buckets.
            if ((MediaBucket.getCount() + VisualMediaStore.getSpecialBuckets().size) == 0) {
                // A ViewStub can be inflated only once, so the inflated view is kept and its
                // visibility toggled on later calls.
                if (noMediaFoundView == null) {
                    val viewStub = activity.findViewById<View>(R.id.nomedia) as ViewStub
                    noMediaFoundView = viewStub.inflate()
                } else {
                    noMediaFoundView!!.visibility = View.VISIBLE
                }
            } else {
                if (noMediaFoundView != null) {
                    // INVISIBLE keeps the placeholder's layout space, unlike GONE.
                    noMediaFoundView!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    fun refresh() {
        if (adapter == null) {
            return
        }
        // Reloading needs the fragment attached; hiding the refresh status needs only an activity.
        if (isAdded) {
            reloadDirectory(false)
        }
        if (getActivity() != null) {
            hideRefreshStatus()
        }
    }

    fun updateConnectionStatus() {
        var hasError = false
        val activity = getActivity()
        if (activity != null && serviceConfiguration != null) {
            var statusText: String
            // File services need only a local network; other services need internet access.
            if (serviceConfiguration!!.service.target.isFileService) {
                if (PhotoSyncApp.hasNetworkConnection) statusText = R.string.connection_established.resourceTranslation()
                else {
                    hasError = true
                    statusText = R.string.no_connection.resourceTranslation()
                }
            } else {
                if (PhotoSyncApp.isConnectedToInternet()) statusText = R.string.internet_connection_established.resourceTranslation()
                else {
                    hasError = true
                    statusText = R.string.no_connection.resourceTranslation()
                }
            }
            // The status text is resolved on the calling thread; only the UI update runs on the
            // main thread.
            uiScope.launch {
                updateConnectionStatusUi(activity, statusText, hasError)
            }
        }
    }

    fun setFolderStatus() {
        val activity = getActivity()
        if (activity != null && serviceConfiguration != null) {
            try {
                (activity as AppCompatActivity).supportActionBar
                // The drawable name is "toolbar_actionbutton_" + icon + theme suffix;
                // getIdentifier returns 0 when no such drawable exists.
                if (showIcon) {
                    (activity as RemoteFileBrowserActivity).toolbarIcon?.setImageResource((activity as RemoteFileBrowserActivity).resources.getIdentifier("toolbar_actionbutton_" + serviceConfiguration!!.service.target.icon + PhotoSyncApp.getThemeSuffix(), "drawable", (activity as RemoteFileBrowserActivity).packageName))
                } else {
                    (activity as RemoteFileBrowserActivity).toolbarIcon?.visibility = View.GONE
                }
                updateConnectionStatus()

                var albumStatusString: String
                // At the gallery root the subtitle shows an album count; elsewhere it shows file
                // counts for the current filter.
                if (isGallery()) {
                    if (isRootDirectory()) {
                        albumStatusString = String.format(resources.getQuantityString(R.plurals.nr_of_albums, adapter!!.itemCount), adapter!!.itemCount)
                        (activity as RemoteFileBrowserActivity).toolbarSubTitle?.setText(albumStatusString)
                    } else {
                        // viewFilter 1, 4, 2 and 8 pick the photo, video, raw and JPEG wording;
                        // any other value uses the "all" wording.
                        if (PhotoSyncPrefs.viewFilter == 1) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_photos_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 4) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_videos_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 2) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_raw_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 8) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_jpegs_status, adapter!!.itemCount)
                        } else {
                            // For the "all" wording the plural form follows objectCount rather
                            // than itemCount.
                            albumStatusString = resources.getQuantityString(R.plurals.album_all_status, adapter!!.objectCount)
                        }
                        // The chosen pattern is filled with objectCount, selectedFileCount and
                        // newCount, in that order.
                        albumStatusString = String.format(albumStatusString, adapter!!.objectCount, adapter!!.selectedFileCount, adapter!!.newCount)
                        (getActivity() as RemoteFileBrowserActivity).toolbarSubTitle?.setText(albumStatusString)
                    }
                } else {
                    if (PhotoSyncPrefs.viewFilter == 1) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_photos_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 4) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_videos_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 2) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_raw_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 8) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_jpegs_status, adapter!!.itemCount)
                    } else {
                        albumStatusString = resources.getQuantityString(R.plurals.album_all_status, adapter!!.objectCount)
                    }
                    albumStatusString = String.format(albumStatusString, adapter!!.objectCount, adapter!!.selectedFileCount, adapter!!.newCount)
                    (getActivity() as RemoteFileBrowserActivity).toolbarSubTitle?.setText(albumStatusString)
                }
            } catch (ex: NullPointerException) {
                // Catches the NullPointerException thrown when adapter is null or the activity's
                // views are gone; the message is logged only when present.
                if (ex.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + ex.message)
            }
        }
    }

    private var downloadAsyncTask: RemoteFileDownloadAsyncTask? = null

    private var recyclerView: RecyclerView? = null

    companion object {
        private val TAG: String = RemoteFileBrowserFragment::class.java.simpleName
    }
}
