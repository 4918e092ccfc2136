package com.elsavo.photosync.fragments

import android.os.Bundle
import android.view.GestureDetector
import android.view.ScaleGestureDetector
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.listeners.PinchZoomItemTouchListener
import com.elsavo.photosync.listeners.RecyclerViewTouchListener
import com.elsavo.photosync.sending.ShareHelper
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.widgets.AlbumContentItemAnimator
import java.util.Date
import java.util.Observer
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    var adapter: AlbumContentAdapter? = null
    private var multiSelection = false
    private var multiselectionSnackbar: Snackbar? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Index of the item that started a pending range selection, or -1 when no range is pending.
     */
    private var multiSelectionStart = -1
    private var permissionRequestRequired = false
    /**
     * Background scope for preparing loaded media; updateUIAfterSettingContent moves the UI work
     * back onto uiScope.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    internal val uiScope = CoroutineScope(Dispatchers.Main)
    internal var keepSelections = false

    companion object {
        val TAG = AlbumContentFragment::class.java.simpleName
    }

    private fun initRecyclerView() {
        this.view?.let {
            recyclerView = it.findViewById<View>(R.id.recycler_view) as RecyclerView
            recyclerView?.let { recyclerView ->
                recyclerView.addOnItemTouchListener(
                        RecyclerViewTouchListener(PhotoSyncApp.getAppContext(), recyclerView,
                                // Tap: open the media item, or toggle/apply the selection
                                { view, position ->
                                    adapter?.let { adapter ->
                                        if(this.recyclerView != null) {
                                            // Taps on non-media entries, or any tap while the view
                                            // mode is not 1, change the selection; otherwise the
                                            // tap opens the item.
                                            adapter.getItemAt(position)?.let { clickedItem ->
                                                if(!clickedItem.isMedia() ||
                                                    PhotoSyncPrefs.getLocalViewMode() != 1
                                                ) {
                                                    // A tap while a range is pending finishes the range
                                                    // instead of toggling the tapped item.
                                                    if (multiSelection) {
                                                        this.recyclerView?.setVerticalScrollBarEnabled(false)
                                                        // Every item in the range takes the anchor's current
                                                        // state. Example: anchor 7 and tap at 3 give
                                                        // startPos 3 and numItemsChanged 7 - 3 + 1 = 5, so
                                                        // items 3 to 7 change. The order of the two taps
                                                        // does not matter.
                                                        adapter.getItemAt(multiSelectionStart)?.let { item ->
                                                            val status = item.isSelected()
                                                            val startPos = min(multiSelectionStart, position)
                                                            val numItemsChanged = max(multiSelectionStart, position) - startPos + 1
                                                            for (i in startPos until startPos + numItemsChanged) {
                                                                adapter.setFileSelected(i, status)
                                                            }
                                                            adapter.notifyItemRangeChanged(startPos, numItemsChanged)
                                                            multiselectionSnackbar?.dismiss()
                                                        }
                                                    } else {
                                                        this.recyclerView?.setVerticalScrollBarEnabled(false)
                                                        clickedItem.toggleSelection()
                                                        // Only the tapped cell is redrawn.
                                                        adapter.notifyItemRangeChanged(position, 1)
                                                    }
                                                    // Any tap that changes the selection clears the
                                                    // pending range, so the next long press starts a new
                                                    // one.
                                                    multiSelection = false
                                                    multiSelectionStart = -1
                                                    setAlbumStatus()
                                                } else {
                                                    PhotoSyncApp.getActiveAlbumID()?.let { bucket_id ->
                                                        this.viewItem(bucket_id, clickedItem.getSelectionIdentifier())
                                                    }
                                                }
                                            }
                                        }
                                    }
                                },
                                // Long press: the first one starts a range selection, the second one applies it
                                { view, position ->
                                    adapter?.let { adapter ->
                                        this.recyclerView?.let { recyclerView ->
                                            val item = adapter.getItemAt(position)

                                            item?.let {
                                                // The first long press toggles the item and makes it
                                                // the anchor. The second long press closes the range
                                                // in the same way as a tap.
                                                if (!multiSelection) {
                                                    it.toggleSelection()
                                                    this.recyclerView?.adapter?.notifyItemChanged(position)

                                                    multiSelection = true
                                                    multiSelectionStart = position

                                                    this.getActivity()?.let { mainActivity ->
                                                        val snackbarText = if (it.isSelected()) {
                                                            resources.getString(R.string.select_range)
                                                        } else {
                                                            resources.getString(R.string.deselect_range)
                                                        }
                                                        // The snackbar is kept so that closing the range can
                                                        // dismiss it early.
                                                        multiselectionSnackbar = Snackbar.make(recyclerView, snackbarText, Snackbar.LENGTH_LONG)
                                                            .setAnchorView((mainActivity as PhotoSyncMainActivity)._toolbarBottom)
                                                            .also {
                                                                it.show()
                                                            }
                                                    }
                                                } else {
                                                    adapter.getItemAt(multiSelectionStart)?.let { item ->
                                                        val status = item.isSelected()
                                                        val startPos = min(multiSelectionStart, position)
                                                        val numItemsChanged = max(multiSelectionStart, position) - startPos + 1
                                                        for (i in startPos until startPos + numItemsChanged) {
                                                            adapter.setFileSelected(i, status)
                                                        }
                                                        adapter.notifyItemRangeChanged(startPos, numItemsChanged)
                                                        multiselectionSnackbar?.dismiss()
                                                    }
                                                    multiSelection = false
                                                    multiSelectionStart = -1
                                                    setAlbumStatus()
                                                }
                                            }
                                        }
                                    }
                                },
                                { view, position ->
                                    this.getActivity()?.let { activity ->
                                        val tag = Date().time
                                        // The item is stamped with the current time before the
                                        // coroutine starts. Only media items start the coroutine.
                                        adapter?.let { adapter ->
                                            adapter.getItemAt(position)?.let { item ->
                                                item.setTag(tag)
                                                if(item.isMedia()) {
                                                    uiScope.launch {
                                                        initRecyclerViewItemCoroutine(position, activity, view, item)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                        )
                )
                recyclerView.addOnScrollListener(initRecyclerViewScrollListener())
                recyclerView.setItemAnimator(AlbumContentItemAnimator())
                // Shortens the change animation that runs on each selection redraw.
                recyclerView.getItemAnimator()?.changeDuration = 100L
                val scaleGestureDetector = ScaleGestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        if(!getGridIsListLayout()) {
                            detector.let {
                                // Pinches are ignored until the fingers are more than 200 px apart
                                // and more than 200 ms have passed since the last event.
                                if (it.currentSpan > 200.0f && it.timeDelta > 200L) {
                                    // Span changes within 1 px either way count as neither
                                    // direction. A shrinking span calls zoomIn and a growing one
                                    // calls zoomOut.
                                    if (it.currentSpan - it.previousSpan < -1.0f) {
                                        zoomIn()
                                        return true
                                    } else if (it.currentSpan - it.previousSpan > 1.0f) {
                                        zoomOut()
                                        return true
                                    }
                                }
                            }
                        }
                        return false
                    }

                    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                        return false
                    }

                    override fun onScaleEnd(detector: ScaleGestureDetector) {
                    }
                })
                recyclerView.addOnItemTouchListener(PinchZoomItemTouchListener.getInstance(requireContext(), this,
                    object : PinchZoomItemTouchListener.PinchZoomListener {
                        // zoom true maps to zoomIn and false to zoomOut.
                        override fun onPinchZoom(position: Int, zoom: Boolean) {
                            if (zoom) {
                                zoomIn()
                            } else {
                                zoomOut()
                            }
                        }
                    }
                ))
                recyclerView.viewTreeObserver?.addOnGlobalLayoutListener {
                    isLastItemDisplaying()
                }
                // The layout is set before the adapter is attached.
                setRecyclerViewLayout()
                adapter = AlbumContentAdapter.getInstance(this).also {
                    // Stable ids must be set before setAdapter, because RecyclerView.Adapter
                    // refuses the change once it has registered observers.
                    it.setHasStableIds(true)
                    recyclerView.setAdapter(it)
                }

                setAlbumTitle()
                registerForContextMenu(recyclerView)
                setAlbumStatus()
                val swiperRefreshLayout = it.findViewById<SwipeRefreshLayout>(R.id.container)
                swiperRefreshLayout?.setColorSchemeResources(PhotoSyncApp.getResourceForTheme(R.color.TBPrimaryDarkColorLight, R.color.TBPrimaryDarkColorDark))
                swiperRefreshLayout?.setOnRefreshListener {
                    // The flag is set before the rescan starts, so the rescan that follows a
                    // pull-to-refresh is marked as needing a permission request.
                    permissionRequestRequired = true
                    VisualMediaStore.rescan()
                }

                PhotoSyncApp.setAlbumContentView(this.getView())
            }
        }
    }

    /**
     * For bucket type 4 the subtype stays within 0..3. This method steps it down and never goes
     * below 0.
     */
    private fun scaleUp() {
        getActiveMediaBucket()?.let {
            if(it.bucketType == 4 && it.bucketSubtype >= 1) {
                it.bucketSubtype = it.bucketSubtype - 1
                // The flag is set before loadData so the reload it starts keeps the current
                // selections.
                keepSelections = true
                getViewModel().loadData()
            }
        }
    }

    private fun scaleDown() {
        getActiveMediaBucket()?.let {
            // This method steps the subtype up and never goes above 3.
            if(it.bucketType == 4 && it.bucketSubtype <= 2) {
                it.bucketSubtype = it.bucketSubtype + 1
                keepSelections = true
                getViewModel().loadData()
            }
        }
    }

    fun getBucketSize(): Int {
        // Counts media entries only, so non-media rows are excluded. Returns 0 when no adapter is
        // set.
        return adapter?.getEntries()?.filter{ it.isMedia() }?.size ?: 0
    }

    /**
     * Returns true only when the whole list fits on screen: the first item is visible and the last
     * item is completely visible. Returns false for an empty adapter.
     */
    private fun isLastItemDisplaying(): Boolean {
        recyclerView?.let { recyclerView ->
            recyclerView.adapter?.let { adapter ->
                if(adapter.getItemCount() != 0) {
                    var firstVisiblePosition = 0
                    var lastVisiblePosition = 0
                    recyclerView.layoutManager?.let { layoutManager ->
                        firstVisiblePosition = (layoutManager as GridLayoutManager).findFirstVisibleItemPosition()
                        lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    }
                    if (lastVisiblePosition != RecyclerView.NO_POSITION && lastVisiblePosition == adapter.getItemCount() - 1 && firstVisiblePosition == 0) {
                        return true
                    }
                }
            }
        }

        return false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        getActivity()?.let { activity ->
            initRecyclerView()
            setActionMenuButtons()
            checkReminders(activity)
            // The observer is registered only after the list is set up, so updates always find the
            // adapter in place.
            VisualMediaStore.registerObserver(this)
        }

        getActivity()?.let { activity ->
            activity.getIntent()?.let { intent ->
                ShareHelper.handleShareIntent(activity, intent)
            }
        }

        // The observation is tied to the view lifecycle, so it stops when the view is destroyed.
        // Each emission is processed off the main thread.
        getViewModel().data_2.observe(viewLifecycleOwner) {
            defaultScope.launch {
                onViewCreatedMediaFiles(it)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    internal fun updateUIAfterSettingContent() {
        // Runs on the main dispatcher so it can be called from a background coroutine.
        uiScope.launch {
            setRecyclerViewLayout()
            setAlbumTitle()
            setAlbumStatus()
            getActivity()?.let { mainActivity ->
                (mainActivity as PhotoSyncMainActivity).setDrawerStatus()
            }
            handleEmptyContent(false)
        }
    }
}
