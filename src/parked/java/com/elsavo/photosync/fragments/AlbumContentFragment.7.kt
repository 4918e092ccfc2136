package com.elsavo.photosync.fragments

import android.content.Context
import android.content.res.Configuration
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.elsavo.extensions.getCurrentScreenOrientation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.media.FilterSection
import com.elsavo.photosync.media.MomentsSection
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.widgets.AlbumContentGridItemDecoration
import java.util.Observer
import kotlin.math.floor

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    var adapter: AlbumContentAdapter? = null
        private set
    private var recyclerView: RecyclerView? = null
    var keepSelections = false
    override var gridSpanSize: Int = 0

    fun setRecyclerViewLayout(gridsize: Int = PhotoSyncPrefs.gridSize) {
        var gridsize = gridsize
        val activity = this.activity ?: return
        // In landscape the column count is scaled by the screen aspect and floored. With an aspect
        // of 1.5, 4 columns become 6.
        if (activity.getCurrentScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) gridsize =
            floor(gridsize * PhotoSyncApp.screenAspect()).toInt()
        val mediaBucket = this.activeMediaBucket ?: return
        if (recyclerView == null) return

        // Reset moments state first, because only a bucket of type 4 sets it again below.
        gridIsMoments = false
        adapter?.setBucketSubtype(0)

        when {
            gridIsListLayout -> {
                // LIST: one column on phones, as many columns as fit on tablets
                gridSpanSize = if (!PhotoSyncApp.isTablet) 1
                else floor(screenWidthDP.toDouble() / gridMaxSpanWidthDP).toInt()
                gridIsMoments = if (mediaBucket.bucketType == 4) {
                    adapter?.setBucketSubtype(mediaBucket.bucketSubtype)
                    true
                } else false
            }

            !PhotoSyncApp.isTablet -> {
                // SMALL screen GRID
                gridSpanSize = gridsize
                when (PhotoSyncPrefs.getSquareAspectViewMode()) {
                    "aspect" -> {
                        val gridSpacing = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                        // Width minus the gaps between columns, split evenly with integer
                        // division. For 360 dp, 4 columns and 2 dp spacing this gives (360 - 6) /
                        // 4 = 88.
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1) * gridSpacing) / gridSpanSize
                    }
                    else -> {
                        // Square mode assumes a 1 dp gap per column: (360 - 3) / 4 = 89.
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1)) / gridSpanSize
                    }
                }
                gridIsMoments = if (mediaBucket.bucketType == 4) {
                    adapter?.setBucketSubtype(mediaBucket.bucketSubtype)
                    true
                } else false
            }

            else -> {
                // BIG screen GRID
                gridSpanSize = gridsize
                when (PhotoSyncPrefs.getSquareAspectViewMode()) {
                    "aspect" -> {
                        val gridSpacing = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1) * gridSpacing) / gridSpanSize
                    }
                    else -> {
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1)) / gridSpanSize
                    }
                }
                gridIsMoments = if (mediaBucket.bucketType == 4) {
                    adapter?.setBucketSubtype(mediaBucket.bucketSubtype)
                    true
                } else false
            }
        }

        val colcount = gridSpanSize

        if (recyclerView!!.layoutManager == null) {
            val gridlayout = GridLayoutManager(activity as Context, gridSpanSize)
            // Section headers span the full row
            gridlayout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // This reads gridSpanSize on every lookup, so later span changes apply without
                // replacing the lookup.
                override fun getSpanSize(position: Int): Int {
                    return if (adapter != null) {
                        if (adapter!!.getItemAt(position) is MomentsSection) gridSpanSize
                        else if (adapter!!.getItemAt(position) is FilterSection) gridSpanSize
                        else 1
                    } else 1
                }
            }
            recyclerView!!.layoutManager = gridlayout
        } else {
            (recyclerView!!.layoutManager as GridLayoutManager?)?.spanCount = if (colcount > 0) colcount else 1
        }

        if (recyclerView != null) {
            if (recyclerView!!.adapter != null) {
                val thumbnailsAdapter = recyclerView!!.adapter
                // Rebind every item so the cells pick up the new size.
                if (thumbnailsAdapter != null) thumbnailsAdapter.notifyItemRangeChanged(0, thumbnailsAdapter.itemCount)
            }
        }

        // Add the decoration only once, since repeated layout calls would stack the spacing.
        if (recyclerView!!.itemDecorationCount == 0) {
            recyclerView!!.addItemDecoration(AlbumContentGridItemDecoration(this))
        }

        // Scroll back to the first visible item after the span change. Position 0 needs no scroll.
        val firstVisible = firstVisibleItemPosition
        if (firstVisible > 0) {
            val layoutManager = recyclerView!!.layoutManager as GridLayoutManager?
            layoutManager?.scrollToPosition(firstVisible);
        }
    }

    fun setMomentsSubtype(subtype: Int) {
        val activeMediaBucket = this.activeMediaBucket ?: return
        // Reload only for moments buckets and only when the subtype actually changes.
        if (activeMediaBucket.bucketType == 4
            && activeMediaBucket.bucketSubtype != subtype) {
            activeMediaBucket.bucketSubtype = subtype
            adapter?.setBucketSubtype(activeMediaBucket.bucketSubtype)
            // Set before loadData() so the flag is in place for the reload.
            keepSelections = true
            viewModel.loadData()
        }
    }

    private fun zoomIn() {
        if (PhotoSyncPrefs.isRelease40) return
        val recyclerView = this.recyclerView ?: return
        if (PhotoSyncPrefs.isMinGridSize) {
            return
        }
        // A smaller grid size means fewer, larger columns.
        PhotoSyncPrefs.decreaseGridSize()

        // This must run before the layout change so the transition captures the starting state.
        TransitionManager.beginDelayedTransition(recyclerView as ViewGroup)
        setRecyclerViewLayout(PhotoSyncPrefs.gridSize)
    }

    private fun zoomOut() {
        if (PhotoSyncPrefs.isRelease40) return
        val recyclerView = this.recyclerView ?: return
        if (PhotoSyncPrefs.isMaxGridSize) {
            return
        }
        PhotoSyncPrefs.increaseGridSize()

        TransitionManager.beginDelayedTransition(recyclerView as ViewGroup)
        setRecyclerViewLayout(PhotoSyncPrefs.gridSize)
    }
}
