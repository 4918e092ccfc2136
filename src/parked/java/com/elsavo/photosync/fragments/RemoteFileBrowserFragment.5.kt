package com.elsavo.photosync.fragments

import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.listeners.RecyclerViewTouchListener
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import java.util.Date
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings,
    ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {

    private var client: AbstractPhotoSyncTransferClient? = null
    open var isGallery = false
    private var isLoading = false
    open var isRoot = false
    private var multiSelection = false
    private var multiselectionSnackbar: Snackbar? = null
    private var optimumColumnsize = 0
    private var optimumImageSize = 0
    private var recyclerView: RecyclerView? = null
    protected var remoteFileLayoutManager: GridLayoutManager? = null
    private var settings: TransferSettings? = null
    private var multiSelectionStart = -1
    private val uiScope = CoroutineScope(Dispatchers.Main)
    private var serviceConfiguration: ServiceConfiguration? = null

    private fun initRecyclerView() {
        val activity = activity ?: return
        val view = view ?: return
        val serviceConfiguration = this.serviceConfiguration ?: return
        (activity as RemoteFileBrowserActivity).pathInfoTitle?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection((activity as RemoteFileBrowserActivity).toolbarIcon)
            }
        }
        activity.pathInfoSelector?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection((activity as RemoteFileBrowserActivity).toolbarIcon)
            }
        }
        // The selector starts hidden even though it has a click listener.
        activity.pathInfoSelector?.visibility = View.GONE
        activity.toolbarIcon?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection((activity as RemoteFileBrowserActivity).toolbarIcon)
            }
        }
        setBreadcrumbs()
        recyclerView = view.findViewById<View>(R.id.recycler_view) as RecyclerView
        recyclerView?.let { recyclerView ->
            recyclerView.addOnItemTouchListener(
                RecyclerViewTouchListener(
                    PhotoSyncApp.appContext,
                    recyclerView,
                    { view, position -> // Click
                        if (isGallery && isRoot || position != 0) {
                            // Taps are ignored while a listing is loading, since rows may be
                            // replaced underneath.
                            if (isLoading) {
                                return@RecyclerViewTouchListener
                            }
                            adapter!!.getItem(position)?.let { file ->
                                if (file.isDirectory) {
                                    // Open the folder
                                    changeDirectory(file, true)
                                    // Folder navigation reloads with false. Only the scroll
                                    // listener passes true.
                                    reloadDirectory(false)
                                } else {
                                    // Select the whole range up to this point
                                    if (multiSelection) {
                                        // A tap while a range is pending ends it. Every row
                                        // between the anchor and this one takes the anchor's
                                        // state, which the first long press just toggled. For
                                        // example, anchor 5 and tap 2 set rows 2 through 5.
                                        val startSelection =
                                            adapter!!.getItem(multiSelectionStart)
                                                ?: return@RecyclerViewTouchListener
                                        // Check if to select all or none
                                        val selectAll = startSelection.isSelected
                                        val startPosition = min(multiSelectionStart, position)
                                        val endPosition = max(multiSelectionStart, position)
                                        var x = startPosition
                                        while (x <= endPosition) {
                                            adapter!!.setFileSelected(x, selectAll)
                                            x++
                                        }
                                        // The count is inclusive: rows 2 through 5 give
                                        // endPosition - startPosition + 1 = 4 changed rows.
                                        this.recyclerView?.adapter?.notifyItemRangeChanged(
                                            startPosition,
                                            endPosition - startPosition + 1
                                        )
                                        multiselectionSnackbar?.dismiss()
                                        multiselectionSnackbar = null
                                    } else {
                                        file.toggleSelection()
                                        this.recyclerView?.adapter?.notifyItemRangeChanged(position, 1)
                                    }
                                    setFolderStatus()
                                    // Clearing the anchor means the next tap toggles just one row.
                                    multiSelection = false
                                    multiSelectionStart = -1
                                }
                            }
                        }
                    },
                    { view, position -> // Long click
                        if (position == 0) {
                            return@RecyclerViewTouchListener
                        }
                        if (isLoading) {
                            return@RecyclerViewTouchListener
                        }
                        adapter?.getItem(position)?.let { file ->
                            if (file.isDirectory) {
                                return@RecyclerViewTouchListener
                            }
                            // A first long press toggles the row, makes it the range anchor and
                            // shows a hint snackbar. A second long press sets the whole range to
                            // the anchor's state.
                            if (!multiSelection) {
                                file.toggleSelection()
                                this.recyclerView?.adapter?.notifyItemChanged(position)
                                multiSelection = true
                                multiSelectionStart = position
                                this.activity?.let { activity ->
                                    val msg = if (file.isSelected) {
                                        resources.getString(R.string.select_range)
                                    } else {
                                        resources.getString(R.string.deselect_range)
                                    }
                                    this.recyclerView?.let { recyclerView ->
                                        multiselectionSnackbar = Snackbar.make(
                                            recyclerView,
                                            msg, Snackbar.LENGTH_LONG
                                        ).setAnchorView((activity as RemoteFileBrowserActivity).footer)
                                        multiselectionSnackbar?.show()
                                    }
                                }
                            } else {
                                // Second long press - now select range
                                // Select the whole range
                                val startSelection = adapter!!.getItem(multiSelectionStart)
                                    ?: return@RecyclerViewTouchListener
                                // Check if to select all or none
                                val selectAll = startSelection.isSelected
                                val startPosition = min(multiSelectionStart, position)
                                val endPosition = max(multiSelectionStart, position)
                                var x = startPosition
                                while (x <= endPosition) {
                                    adapter!!.setFileSelected(x, selectAll)
                                    x++
                                }
                                this.recyclerView?.adapter?.notifyItemRangeChanged(
                                    startPosition,
                                    endPosition - startPosition + 1
                                )
                                multiselectionSnackbar?.dismiss()
                                multiselectionSnackbar = null
                                setFolderStatus()
                                multiSelection = false
                                multiSelectionStart = -1
                            }
                        }
                    }) { view, position ->
                    if (position == 0) {
                        return@RecyclerViewTouchListener
                    }
                    this.activity?.let { activity ->
                        if (isLoading) {
                            return@RecyclerViewTouchListener
                        }
                        // Set the tag as current time and date
                        val newTag = Date().time
                        adapter!!.getItem(position)?.let { file ->
                            file.tag = newTag
                            if (file.isDirectory) {
                                return@let
                            }
                            // uiScope runs on Dispatchers.Main, so loadFileDetails starts on the
                            // UI thread.
                            uiScope.launch {
                                loadFileDetails(activity, view, this@RemoteFileBrowserFragment, file, position)
                            }
                        }
                    }
                })
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // The next load is asked for only while moreToCome holds and the last row is
                    // fully visible.
                    if (moreToCome) {
                        remoteFileLayoutManager?.let { layoutManager ->
                            adapter?.let { adapter->
                                if (layoutManager.findLastCompletelyVisibleItemPosition() ==
                                    adapter.itemCount - 1) {
                                    reloadDirectory(true)
                                }
                            }
                        }
                    }
                }
            })
            // Disable item change animations
            recyclerView.itemAnimator = null
        }
        // Without a client, no adapter is attached, nothing loads and pull-to-refresh is never
        // wired.
        client?.let { client ->
            adapter = RemoteFileRecyclerViewAdapter(activity, serviceConfiguration, client, this,
                this as RemoteContentGridSettings
            )
            recyclerView?.adapter = adapter
            // When the session needs refreshing, the first listing waits for it, and a failed
            // refresh goes to reauthenticationFailure instead of loading.
            if (client.refreshSessionNeeded()) {
                client.refreshSession(object : AbstractPhotoSyncTransferClient.RefreshSessionListener {
                    override fun onRefreshSessionSuccess() {
                        reloadDirectory(false)
                    }

                    override fun onRefreshSessionFailure() {
                        reauthenticationFailure()
                    }
                })
            } else {
                reloadDirectory(false)
            }
            setFolderStatus()
            val swipeRefreshLayout = view.findViewById<View>(R.id.container) as SwipeRefreshLayout
            swipeRefreshLayout.setColorSchemeResources(
                PhotoSyncApp.getResourceForTheme(
                    R.color.TBPrimaryDarkColorLight,
                    R.color.TBPrimaryDarkColorDark
                )
            )
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    showRefreshStatus()
                    refresh()
                }
            })
        }
    }

    var adapter: RemoteFileRecyclerViewAdapter? = null
    /**
     * This sends one removal notice per current item, index 0 up to the count. If the adapter or
     * recycler view is unset, it returns quietly.
     */
    fun notifyRemoveEach() {
        try {
            val size = adapter!!.itemCount
            for (i in 0 until size) {
                recyclerView!!.adapter!!.notifyItemRemoved(i)
            }
        } catch (e: Exception) {

        }
    }

    /**
     * This sends one insertion notice per current item. If the adapter or recycler view is unset,
     * it returns quietly.
     */
    fun notifyAddEach() {
        try {
            val size = adapter!!.itemCount
            for (i in 0 until size) {
                recyclerView!!.adapter!!.notifyItemInserted(i)
            }
        } catch (e: Exception) {

        }

    }

    // Computes the grid column count and thumbnail size from the screen width
    protected val optimumImagesize: Int
        get() {
            // Reading this also sets optimumColumnsize and optimumImageSize.
            var screenWidthDP = screenWidthDP
            return if (PhotoSyncApp.isTablet()) {
                val spacingDP = PhotoSyncApp.getFloatDimen(
                    R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                val imagesizeDP = PhotoSyncApp.getFloatDimen(
                    R.dimen.album_content_tablet_grid_thumbnail_size_dp).toInt()
                // On tablets the thumbnail keeps its dimen size, and the column count is however
                // many thumbnails plus spacing on both sides fit. For example, width 800 with size
                // 120 and spacing 4 gives 800 / 128 = 6 columns. If the width is smaller than one
                // cell, the count is 0 and the next division throws ArithmeticException.
                optimumColumnsize = screenWidthDP / (imagesizeDP + 2 * spacingDP)
                val columnsizeDP = screenWidthDP / optimumColumnsize
                optimumImageSize = imagesizeDP
                imagesizeDP
            } else {
                // Phones always use four columns. 3 dp come off the width before dividing, so a
                // width of 360 gives 357 / 4 = 89.
                optimumColumnsize = 4
                screenWidthDP -= 3
                optimumImageSize = screenWidthDP / 4
                optimumImageSize
            }
        }
}
