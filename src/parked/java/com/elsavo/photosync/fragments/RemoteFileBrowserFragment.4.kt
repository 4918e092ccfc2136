package com.elsavo.photosync.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask
import com.elsavo.photosync.widgets.RemoteGalleryGridItemDecoration
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Covers marking files as synced or unsynced, the delete dialog, the refresh indicator,
// history navigation, grid layout setup and creation of the remote file loader.
abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings, ActionBar.OnNavigationListener,
    AbstractPhotoSyncTransferClient.DeleteFileListener {

    companion object {
        val TAG: String = RemoteFileBrowserFragment::class.java.simpleName

        /**
         * Returns null after printing the stack trace for any listed reflection failure. Other
         * exceptions propagate to the caller.
         */
        fun createObject(constructor: Constructor<*>, arguments: Array<Any>): Any? {
            try {
                return constructor.newInstance(*arguments)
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

            return null
        }
    }

    override var isRoot: Boolean = false
    override var isGallery: Boolean = false

    private val uiScope = CoroutineScope(Dispatchers.Main)

    private var recyclerView: RecyclerView? = null

    private var serviceConfiguration: ServiceConfiguration? = null
    private var remoteFileLayoutManager: GridLayoutManager? = null
    private var adapter: RemoteFileRecyclerViewAdapter? = null

    override var imageSizeDP = 0
    override var gridSpanSize = 0


    /**
     * The adapter work runs on a plain thread; hiding the HUD and redrawing are posted to the main
     * looper. The host activity must be a RemoteFileBrowserActivity or the cast throws.
     */
    private fun markFileSynced(f: RemoteFile) {
        activity?.let { (it as RemoteFileBrowserActivity).startWaitingHUD() }
        Thread {
            remoteFileAdapter?.markFileSynced(f)
            Handler(Looper.getMainLooper()).post {
                activity?.let { (it as RemoteFileBrowserActivity).endWaitingHUD() }
                redraw()
            }
        }.start()
    }

    private fun markSelectedUnsynced() {
        // Does nothing, not even the HUD, when no remote file is selected.
        if (PhotoSyncApp.remoteSelectionCount != 0) {
            activity?.let { (it as RemoteFileBrowserActivity).startWaitingHUD() }
            Thread {
                remoteFileAdapter?.markSelectedUnsynced()
                Handler(Looper.getMainLooper()).post {
                    activity?.let { (it as RemoteFileBrowserActivity).endWaitingHUD() }
                    redraw()
                }
            }.start()
        }
    }

    private fun markFileUnsynced(f: RemoteFile) {
        activity?.let { (it as RemoteFileBrowserActivity).startWaitingHUD() }
        Thread {
            remoteFileAdapter?.markFileUnsynced(f)
            Handler(Looper.getMainLooper()).post {
                activity?.let { (it as RemoteFileBrowserActivity).endWaitingHUD() }
                redraw()
            }
        }.start()
    }

    private fun markSelectedSynced() {
        if (PhotoSyncApp.remoteSelectionCount != 0) {
            activity?.let { (it as RemoteFileBrowserActivity).startWaitingHUD() }
            Thread {
                remoteFileAdapter?.markSelectedSynced()
                Handler(Looper.getMainLooper()).post {
                    activity?.let { (it as RemoteFileBrowserActivity).endWaitingHUD() }
                    redraw()
                }
            }.start()
        }
    }

    protected fun deleteMessage() {
        val message = Bundle()
        message.putString("ttitle", resourceTranslation(R.string.delete_media_files))
        // The plural form is picked by the selection count, which is then also formatted into the
        // text, e.g. 3 gives the "other" form containing 3.
        var s = resources.getQuantityString(R.plurals.delete_remote_media_files_message,
            PhotoSyncApp.remoteSelectionCount)
        s = String.format(s, PhotoSyncApp.remoteSelectionCount)
        message.putString("tmessage", s)
        message.putString("tpositive", resourceTranslation(R.string.yes))
        message.putString("tnegative", resourceTranslation(R.string.cancel))
        message.putInt("dialogtype", 0)

        activity?.let { it.startAlertDialogFor(deleteMessageResultContract, message) }
    }

    override val screenWidthDP: Int
        get() = activity?.let { PhotoSyncApp.currentScreenWidthInDP(it) } ?: 0

    override val gridMaxSpanWidthDP: Int
        get() = PhotoSyncApp.getFloatDimen(R.dimen.album_content_list_column_width).toInt()

    override val gridIsListLayout: Boolean
        get() = serviceConfiguration?.let {
            when (it.remoteViewMode) {
                "grid_view" -> isGallery && isRootDirectory()

                "list_view" -> true

                else -> isGallery && isRootDirectory()
            }
        } ?: false

    override val firstVisibleItemPosition: Int
        get() = recyclerView?.layoutManager?.let { (it as GridLayoutManager).findFirstVisibleItemPosition() } ?: 0

    override val lastVisibleItemPosition: Int
        get() = recyclerView?.layoutManager?.let { (it as GridLayoutManager).findLastVisibleItemPosition() } ?: 0

    protected fun hideRefreshStatus() {
        // Runs on the main dispatcher, so it can be called from a background thread. The view is
        // looked up when the coroutine runs.
        uiScope.launch {
            view?.findViewById<SwipeRefreshLayout>(R.id.container)?.let {
                it.isRefreshing = false
            }
        }
    }

    protected fun showRefreshStatus() {
        view?.let {
            uiScope.launch {
                it.findViewById<SwipeRefreshLayout>(R.id.container)?.isRefreshing = true
            }
        }
    }

    protected fun changeToHistoryEntry(itemPosition: Int) {
        // itemPosition counts back from the newest entry: with 5 entries, position 1 opens index
        // 3. Positions past the oldest entry are ignored.
        if (dirHistory.size - 1 - itemPosition >= 0) {
            val item = dirHistory.get(dirHistory.size - 1 - itemPosition)
            changeDirectory(item!!, false)
            reloadDirectory(false)
        }
    }

    fun setBreadcrumbs() {
        activity?.let { it ->
            if (dirHistory.size - 1 >= 0) {
                // Shows the newest history entry's name. It is decrypted when a service
                // configuration exists and shown raw otherwise.
                val fname = dirHistory.get(dirHistory.size - 1).filename
                var decryptedFname: String? = fname
                serviceConfiguration?.let {
                    decryptedFname = TBAssetEncryptorDecryptor.Companion.decryptName(
                        fname
                        , it, true).first
                }
                (it as RemoteFileBrowserActivity).getPathInfoTitle()?.text = decryptedFname
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // isGallery defaults to false when no arguments were supplied.
        arguments?.let { b ->
            this.isGallery = b.getBoolean("isGallery", false)
        }

        return inflater.inflate(R.layout.remote_file_container, container, false)
    }

    fun setRecyclerViewLayout(gridsize: Int = 4) {
        // The layout depends on the configuration's view mode, so nothing is set until one exists.
        this.serviceConfiguration ?: return
        recyclerView?.let { recyclerView0 ->
            if (!gridIsListLayout) {
                if (PhotoSyncApp.isTablet) {
                    val spacingDP = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                    val thumbnailWidthDP = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_thumbnail_size_dp).toInt()
                    // Columns fit whole thumbnails with spacing on both sides, e.g. 800dp / (4*2 +
                    // 120) = 6.
                    gridSpanSize = screenWidthDP / (spacingDP * 2 + thumbnailWidthDP)
                    imageSizeDP = thumbnailWidthDP
                } else {
                    gridSpanSize = gridsize
                    // One dp is taken for each gap between columns, e.g. (360 - 3) / 4 = 89dp per
                    // image.
                    imageSizeDP = (screenWidthDP - (gridSpanSize - 1)) / gridSpanSize
                }
                if (recyclerView0.layoutManager == null) {
                    remoteFileLayoutManager = GridLayoutManager(activity, gridSpanSize).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Item 0 fills the whole row as a header, except in a gallery
                                // root, where it is an ordinary cell.
                                return if (getAdapter() != null && position == 0) {
                                    if (isGallery && isRoot) 1 else gridSpanSize
                                } else {
                                    1
                                }
                            }
                        }
                    }

                    recyclerView0.layoutManager = remoteFileLayoutManager
                } else {
                    (recyclerView0.layoutManager as GridLayoutManager?)?.let {
                        it.spanCount = gridSpanSize
                    }
                }

                // All bound items are rebound so they pick up the new image size.
                recyclerView?.adapter?.let { adapter ->
                    if (adapter != null)  adapter.notifyItemRangeChanged(0, adapter.itemCount)
                }
            } else {
                gridSpanSize = if (PhotoSyncApp.isTablet) {
                    // List rows on tablets are at least gridMaxSpanWidthDP wide, e.g. floor(1000 /
                    // 320) = 3 columns.
                    floor(screenWidthDP / gridMaxSpanWidthDP.toDouble()).toInt()
                } else {
                    1
                }
                if (recyclerView0.layoutManager == null) {
                    remoteFileLayoutManager = GridLayoutManager(activity, gridSpanSize).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                return if (getAdapter() != null && position == 0) {
                                    if (isGallery && isRoot) 1 else gridSpanSize
                                } else {
                                    1
                                }
                            }
                        }
                    }

                    recyclerView0.layoutManager = remoteFileLayoutManager
                } else {
                    (recyclerView0.layoutManager as GridLayoutManager?)?.let {
                        it.spanCount = gridSpanSize
                    }
                }

                recyclerView?.adapter?.let {
                    it.notifyItemRangeChanged(0, it.itemCount)
                }
            }

            // Only one decoration is added, however often the layout is recomputed.
            if (recyclerView0.itemDecorationCount == 0) {
                recyclerView0.addItemDecoration(RemoteGalleryGridItemDecoration(this))
            }
        }
    }

    /**
     * The loader class is named by the service's remotePathLoader. It needs a public constructor
     * taking (RemoteFileBrowserFragment, ServiceConfiguration) and must extend
     * RemoteFileLoaderAsyncTask, or the final cast throws.
     */
    fun createLoader(cancelThumbnailDownloads: Boolean): RemoteFileLoaderAsyncTask? {
        if (cancelThumbnailDownloads) {
            cancelAllRemoteOperations()
        }

        val cs = arrayOf<Class<*>>(RemoteFileBrowserFragment::class.java, ServiceConfiguration::class.java)
        var o: Any? = null

        serviceConfiguration?.let {
            val os = arrayOf<Any>(this, it)

            try {
                val clazz = Class.forName((it.service.target as PhotoSyncService).remotePathLoader)
                val constructor = clazz.getConstructor(*cs)

                o = createObject(constructor, os)
            } catch (e: ClassNotFoundException) {
                println(e)
            } catch (e: NoSuchMethodException) {
                println(e)
            }
        }

        // Null when there is no service configuration, the class or constructor is not found, or
        // createObject fails.
        return o as RemoteFileLoaderAsyncTask?
    }
}
