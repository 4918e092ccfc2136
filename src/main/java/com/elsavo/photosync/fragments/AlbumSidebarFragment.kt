/*
 * The fragment shows the album list in a sidebar RecyclerView fed by the LiveData of
 * AlbumSidebarModel, and turns taps on album rows into the app-wide active album and a
 * content-pane switch. Reloads are requested from several places: VisualMediaStore calling
 * update() as an Observer, a broadcast for changed album lists, the pull-to-refresh gesture, and
 * onResume checking PhotoSyncApp flags. Two further broadcasts only switch the swipe-refresh
 * spinner on or off. Broadcast receivers live from onCreate to onDestroy, while the media store
 * observer and the LiveData observation live only as long as the view.
 */
package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.elsavo.photosync.AlbumListItemListener
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.SimpleItemClickSupport
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.AlbumSideBarAdapter
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.models.AlbumSidebarModel
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs

import java.util.Observable
import java.util.Observer

import jp.wasabeef.recyclerview.animators.ScaleInAnimator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.log4j.Logger

class AlbumSidebarFragment : Fragment(), Observer, SimpleItemClickSupport.OnItemClickListener, LifecycleOwner {

    private val viewModel : AlbumSidebarModel by viewModels()

    private var rootView: View? = null
    private var recyclerView: RecyclerView? = null
    private var albumSidebarLayoutManager: RecyclerView.LayoutManager? = null
    private var albumSidebarAdapter: AlbumSideBarAdapter? = null
    var listItemListener: AlbumListItemListener? = null
    /**
     * Each receiver is created once per fragment instance, so the object checked and registered in
     * onCreate is the same one unregistered in onDestroy.
     */
    private val _smartAlbumsChangedReceiver : BroadcastReceiver = SmartAlbumsChangedReceiver()
    private val _showRefreshReceiver : BroadcastReceiver = ShowRefreshReceiver()
    private val _hideRefreshReceiver : BroadcastReceiver = HideRefreshReceiver()

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here (false); the fragment manager adds it, and rootView keeps
        // it for the RecyclerView and spinner lookups.
        rootView = inflater.inflate(R.layout.albums_sidebar, container, false)
        return rootView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each filter is built just before its own registration, and a receiver that
        // ReceiverManager already reports as registered is not registered a second time.
        var filter = IntentFilter("com.elsavo.photosync.albumlistchanged-broadcast")
        if (!ReceiverManager.isReceiverRegistered(this._smartAlbumsChangedReceiver))
            ReceiverManager.registerReceiver(this._smartAlbumsChangedReceiver, filter)
        filter = IntentFilter("com.elsavo.photosync.showsidebarrefresh-broadcast")
        if (!ReceiverManager.isReceiverRegistered(this._showRefreshReceiver))
            ReceiverManager.registerReceiver(this._showRefreshReceiver, filter)
        filter = IntentFilter("com.elsavo.photosync.hidesidebarrefresh-broadcast")
        if (!ReceiverManager.isReceiverRegistered(this._hideRefreshReceiver))
            ReceiverManager.registerReceiver(this._hideRefreshReceiver, filter)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter has to exist before data arrives, because the observer below writes into
        // albumSidebarAdapter through a safe call and would silently drop entries if it were still
        // null.
        initRecyclerView()

        // Observing with viewLifecycleOwner stops updates once the view is destroyed, even though
        // the fragment itself may live on.
        viewModel.getData().observe(viewLifecycleOwner) {
            albumSidebarAdapter?.setEntries(it)
            // setDrawerStatus runs on the main dispatcher after the entries are set; if the
            // fragment is no longer attached, activity is null and the call is skipped.
            uiScope.launch {
                (activity as PhotoSyncMainActivity?)?.setDrawerStatus()
            }
        }

        VisualMediaStore.registerObserver(this)
    }

    /**
     * Whatever the media store reports, the data argument is ignored and the whole album list is
     * reloaded through the model.
     */
    @Deprecated("Deprecated in Java")
    override fun update(observable: Observable?, data: Any?) {
        viewModel.loadData()
    }


    override fun onResume() {
        super.onResume()
        // if albums need to be reloaded due to received albums
        val refreshNeeded = PhotoSyncApp.isRefreshNeeded
        val redrawNeeded = PhotoSyncApp.isRedrawNeeded
        // A pending received bucket or media store update takes precedence: only a rescan starts,
        // and the refresh and redraw flags are left for a later resume. For example, with
        // refreshNeeded true and receiveBucket set, refresh() is not called. Refresh in turn wins
        // over redraw.
        if (PhotoSyncApp.receiveBucket != null || PhotoSyncPrefs.isMediaStoreUpdateNeeded) {
            VisualMediaStore.rescan()
        } else {
            if (refreshNeeded) {
                refresh()
            } else if (redrawNeeded) {
                // The redraw request goes out app-wide through the application context; this
                // fragment registers no receiver for it.
                val intent = Intent("com.elsavo.photosync.redraw")
                PhotoSyncApp.appContext.sendBroadcast(intent)
            }
        }
    }

    private fun initRecyclerView() {
        // Without an activity or an inflated view, nothing is set up, and recyclerView and
        // albumSidebarAdapter stay null, so later safe calls on them do nothing.
        activity ?: return
        rootView ?: return

        // Lookup the recyclerview in the fragment layout
        recyclerView = rootView!!.findViewById<View>(R.id.recycler_view) as RecyclerView?
        recyclerView?.let {
            // Handle item click and set the selection
            SimpleItemClickSupport.addTo(it).setOnItemClickListener(this)
            // Enable changes animation
            it.itemAnimator = ScaleInAnimator()
            it.itemAnimator?.addDuration = 250
            it.itemAnimator?.removeDuration = 250
            it.itemAnimator?.moveDuration = 250
            // Content changes are applied without animation, while adds, removes and moves animate
            // for 250 ms each.
            it.itemAnimator?.changeDuration = 0
            // Create layout manager
            albumSidebarLayoutManager = LinearLayoutManager(activity!!)
            // Clear items on the recyclerview
            notifyRemoveEach()
            // Set layout manager on recyclerview
            it.layoutManager = albumSidebarLayoutManager
            // Notify items animated insertions
            notifyAddEach()
            // Set the adapter
            albumSidebarAdapter = AlbumSideBarAdapter()
            it.adapter = albumSidebarAdapter
        }
        // Within this fragment the spinner started by the pull gesture is cleared only by the
        // hide-refresh broadcast, not by the rescan call itself.
        val swipeRefreshLayout = rootView!!.findViewById<SwipeRefreshLayout>(R.id.container)
        swipeRefreshLayout?.let {
            // Setup refresh listener which triggers new data loading
            // Configure the refreshing colors
            it.setColorSchemeResources(
                PhotoSyncApp.getResourceForTheme(R.color.TBPrimaryDarkColorLight, R.color.TBPrimaryDarkColorDark)
            )
            it.setOnRefreshListener {
                VisualMediaStore.rescan()
            }
        }
    }

    /**
     * Scrolls so the active album lands near the middle of the list, and does nothing when it is
     * already completely visible. Example: first 3, last 9, active 20 gives a half span of (9-3)/2
     * = 3 and a target of 23, clamped to itemCount-1; with first 10, last 16 and active 1, the
     * target 1-3 = -2 is clamped to 0.
     */
    fun setSelection() {
        // Validate adapter data
        val adapter = albumSidebarAdapter ?: return
        if (adapter.itemCount <= 0)
            return
        val recyclerView = recyclerView ?: return

        // If we already have the active item visible don't set selection
        val firstVisiblePosition = (recyclerView.layoutManager as LinearLayoutManager?)?.findFirstCompletelyVisibleItemPosition() ?: return
        val lastVisiblePosition = (recyclerView.layoutManager as LinearLayoutManager?)?.findLastCompletelyVisibleItemPosition() ?: return

        val activeSelection = adapter.positionOfActiveAlbum
        if (activeSelection < firstVisiblePosition) { // activeSelection is above the view, scroll up
            // center active selection
            var scrollPosition = activeSelection - (lastVisiblePosition - firstVisiblePosition)/2

            if (scrollPosition < 0)
                scrollPosition = 0
            recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, scrollPosition)
        } else if (activeSelection > lastVisiblePosition) { // activeSelection is below the view, scroll down
            // center active selection
            var scrollPosition = activeSelection + (lastVisiblePosition - firstVisiblePosition)/2
            if (scrollPosition > adapter.itemCount-1)
                scrollPosition = adapter.itemCount-1

            recyclerView.layoutManager?.smoothScrollToPosition(recyclerView, null, scrollPosition)
        }
    }

    /**
     * Announces a removal for every current index without changing the adapter's data; when called
     * from initRecyclerView before the adapter is assigned, it returns at once, and notifyAddEach
     * behaves the same way.
     */
    fun notifyRemoveEach() {
        albumSidebarAdapter ?: return
        // Clear items on the recyclerview
        for (index in 0 until albumSidebarAdapter!!.itemCount)
            recyclerView?.adapter?.notifyItemRemoved(index)
    }

    fun notifyAddEach() {
        albumSidebarAdapter ?: return
        // Notify items animated insertions
        for (index in 0 until albumSidebarAdapter!!.itemCount)
            recyclerView?.adapter?.notifyItemInserted(index)
    }

    /**
     * Called from onResume on the main thread and from SmartAlbumsChangedReceiver on the Default
     * dispatcher, so loadData can run on either.
     */
    fun refresh() {
        viewModel.loadData()
    }

    private fun hideRefreshStatus() {
        // Switching the spinner is posted to the main dispatcher because it touches views; if no
        // view has been created, nothing happens. showRefreshStatus follows the same path.
        uiScope.launch {
            rootView ?: return@launch

            val swipeRefreshLayout = rootView!!.findViewById<SwipeRefreshLayout>(R.id.container) ?: return@launch
            swipeRefreshLayout.isRefreshing = false
        }
    }
    private fun showRefreshStatus() {
        uiScope.launch {
            rootView ?: return@launch

            val swipeRefreshLayout = rootView!!.findViewById<SwipeRefreshLayout>(R.id.container) ?: return@launch
            swipeRefreshLayout.isRefreshing = true
        }
    }

    // Opens the album represented by this bucket
    private fun openAlbum(bucket: MediaBucket?) {
        // Any NullPointerException raised here is swallowed; the active album name and ID may then
        // already have been changed without the content pane following.
        try {

            bucket ?: return
            // The name and ID are set globally before the content fragment, looked up by
            // R.id.albumcontent in the parent fragment manager, is told to load the bucket; if
            // that fragment is absent, only the globals change.
            PhotoSyncApp.activeAlbumName = bucket.displayName
            PhotoSyncApp.activeAlbumID = bucket.identifier

            // Set the album id and fetch the content
            val contentFragment = parentFragmentManager.findFragmentById(R.id.albumcontent) as AlbumContentFragment?
            contentFragment?.setNewMediaBucket(bucket.identifier, bucket.displayName)
        } catch (nullPointerException: NullPointerException) {
            // Do nothing
        }
    }

    // Open album when sidebar item is clicked
    override fun onItemClicked(recyclerView: RecyclerView?, position: Int, v: View?) {
        // View type 2 is an album entry
        if (albumSidebarAdapter != null &&
            albumSidebarAdapter!!.getItemViewType(position) == 2) {

            // A ClassCastException in this block is ignored, so the click then has no further
            // effect.
            try {
                val bucket = albumSidebarAdapter!!.getItemAt(position)

                bucket?.let {
                    // The same name and ID are set again in openAlbum; the listener is told to
                    // switch to the content view before the album itself is opened.
                    PhotoSyncApp.activeAlbumID = bucket.identifier
                    PhotoSyncApp.activeAlbumName = bucket.displayName

                    // Send event to switch to content view
                    listItemListener?.onAlbumListItemClicked(position)
                    // Open the album
                    openAlbum(bucket)
                }

            } catch (classCastException: ClassCastException) {
                // Do nothing
            }
        }
    }

    /**
     * Each of these receivers only forwards its broadcast to the matching private method of the
     * fragment.
     */
    private inner class HideRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            hideRefreshStatus()
        }
    }
    private inner class ShowRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showRefreshStatus()
        }
    }

    internal inner class SmartAlbumsChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The reload is launched on the Default dispatcher rather than on the receiver's
            // thread.
            defaultScope.launch {
                refresh()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registration in onViewCreated, so the media store keeps no destroyed fragment.
        VisualMediaStore.removeObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The three calls share one try, so an exception from an earlier call skips the later
        // ones, and that exception is logged under TAG.
        try {
            ReceiverManager.unregisterReceiver(this._smartAlbumsChangedReceiver)
            ReceiverManager.unregisterReceiver(this._showRefreshReceiver)
            ReceiverManager.unregisterReceiver(this._hideRefreshReceiver)
        } catch (illegalArgumentException : IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(illegalArgumentException, ": "))
        } catch (nullPointerException: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "onDestroy" + PhotoSyncApp.getExceptionMessage(nullPointerException, ": "))
        }
    }

    companion object {
        private const val TAG = "AlbumSidebarFragment"
    }
}
