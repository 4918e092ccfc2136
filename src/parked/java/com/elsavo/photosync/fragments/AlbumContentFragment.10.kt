package com.elsavo.photosync.fragments

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewStub
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Locale
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

class AlbumContentFragment() : AlbumContentBaseFragment(), Observer,
    AlbumContentGridSettings {

    private var adapter: AlbumContentAdapter? = null

    private var noMediaFoundView: View? = null
    private var noPermissionsGrantedView: View? = null

    private fun startAutotransfer() {
        try {
            // Requires an active autotransfer whose target parses as a Long, e.g. "42". A
            // non-numeric target is caught below and logged, and nothing is launched.
            val autotransferID = PhotoSyncPrefs.getActiveAutotransfer()!!.target.toLong()
            val selectedService = AppPreferences.serviceWithId(autotransferID)

            // An id with no matching service starts nothing. A valid service that is neither a web
            // service, "computer" nor "ios" also starts nothing.
            selectedService?.let { service ->

                if (PhotoSyncPrefs.isValidService(service)) {

                    // When the autotransfer target is a web service then we show
                    // a progress view to give user feedback what is happening
                    if (service.isWebService) {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (service.getTitle().lowercase(Locale.ROOT) == "computer") {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (service.getTitle().lowercase(Locale.ROOT) == "ios") {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    }
                } else {
                    // An invalid service leads to a purchase screen instead of a transfer. The
                    // screen depends on isRelease40, and only the older screen is told whether the
                    // service is premium.
                    getActivity()?.let {
                        if (PhotoSyncPrefs.isRelease40) {
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                it,
                                AddOnPurchaseActivity::class.java,
                                null
                            );
                        } else {
                            val activityParameters: MutableMap<String, Any?> = HashMap()
                            activityParameters["request_upgrade_to_premium"] =
                                PhotoSyncPrefs.isPremiumService(service)
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                it,
                                FeatureLevelActivity::class.java,
                                activityParameters
                            );
                        }
                    }
                    // Both paths end here whether or not a transfer view was launched.
                    return
                }
                return
            }
        } catch (e: NumberFormatException) {
            Logger.getLogger(TAG).error(
                PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(
                    e,
                    "Cannot start autotransfer"
                )
            )
        }
    }

    private fun longClickHandler() {
        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "long tap on transfer button")
        if (PhotoSyncPrefs.isQuickTransferEnabled && PhotoSyncPrefs.hasQuickTransfer()) {
            Logger.getLogger(TAG)
                .debug(PhotoSyncApp.logInfo + "quick transfer is enabled and could be found")
            // Requires the adapter to be set. With nothing selected the new objects are sent;
            // otherwise the selections are sent, and the flag passed differs between the two.
            if (adapter!!.selectedFileCount == 0) {
                PhotoSyncApp.setTransferObjects(PhotoSyncApp.getNewObjects(), false)
            } else {
                PhotoSyncApp.setTransferObjects(Selections.getSelections(), true)
            }
            // Both counts are logged whichever set was chosen above.
            Logger.getLogger(TAG).debug(
                PhotoSyncApp.logInfo + String.format(
                    "found %1\$d new objects or %2\$d selected objects",
                    PhotoSyncApp.getNewObjects().size,
                    Selections.getSelections().size
                )
            )

            val quickTransferService: PhotoSyncService? = PhotoSyncPrefs.getQuickTransferService()
            quickTransferService?.let { quickTransferService ->
                if (PhotoSyncPrefs.isValidService(quickTransferService)) {
                    if (quickTransferService.isWebService) {
                        Logger.getLogger(TAG)
                            .debug(PhotoSyncApp.logInfo + "start web service based quick transfer")
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("quicktransfer", 1)
                        sendHUDIntent.putExtra("service", quickTransferService.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (quickTransferService.getTitle().lowercase(Locale.ROOT) == "computer") {
                        Logger.getLogger(TAG)
                            .debug(PhotoSyncApp.logInfo + "start computer based quick transfer")
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("quicktransfer", 1)
                        sendHUDIntent.putExtra("service", quickTransferService.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (quickTransferService.getTitle().lowercase(Locale.ROOT) == "ios") {
                        Logger.getLogger(TAG)
                            .debug(PhotoSyncApp.logInfo + "start phone/tablet based quick transfer")
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("quicktransfer", 1)
                        sendHUDIntent.putExtra("service", quickTransferService.getTitle())
                        hudSendingResultContract.launch(sendHUDIntent)
                    }
                } else {
                    getActivity()?.let {
                        if (PhotoSyncPrefs.isRelease40) {
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                it,
                                AddOnPurchaseActivity::class.java,
                                null
                            );
                        } else {
                            val activityParameters: MutableMap<String, Any?> = HashMap()
                            activityParameters["request_upgrade_to_premium"] =
                                PhotoSyncPrefs.isPremiumService(quickTransferService)
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(
                                it,
                                FeatureLevelActivity::class.java,
                                activityParameters
                            );
                        }
                    }
                }
            }
        } else {
            Logger.getLogger(TAG).debug(
                PhotoSyncApp.logInfo + String.format(
                    "no quick transfer found. enabled: %1\$s, found: %2\$s",
                    if (PhotoSyncPrefs.isQuickTransferEnabled) "yes" else "no",
                    if (PhotoSyncPrefs.hasQuickTransfer()) "yes" else "no"
                )
            )
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // we need to set the grid size
        setRecyclerViewLayout()
    }

    /**
     * Set by refresh whenever selections are not kept.
     */
    private var changeAlbum: Boolean = false

    /**
     * Same grid layout step as a configuration change, applied when content is opened.
     */
    fun openContent() {
        setRecyclerViewLayout()
    }


    /**
     * Read on reload to decide whether the current selections survive. Each filter, order and
     * album change sets it first.
     */
    var keepSelections: Boolean = false

    /**
     * Only filter 0 keeps the current selections; any other value clears them on reload.
     */
    fun selectFilter(value: Int) {
        if (value == 0) {
            keepSelections = true
            viewModel.loadData()
        } else {
            keepSelections = false
            viewModel.loadData()
        }
    }

    /**
     * The order value is not used here; the reload keeps selections.
     */
    fun selectOrder(order: Int) {
        keepSelections = true

        viewModel.loadData()
    }

    /**
     * Values 1 to 3 become the moments subtype directly, and any other value becomes 0. The store
     * is rescanned so the new grouping is applied.
     */
    fun selectGroupBy(groupBy: Int) {
        when (groupBy) {
            1 -> {
                setMomentsSubtype(1)
            }

            2 -> {
                setMomentsSubtype(2)
            }

            3 -> {
                setMomentsSubtype(3)
            }

            else -> {
                setMomentsSubtype(0)
            }
        }
        VisualMediaStore.rescan()
    }


    /**
     * The permissions and no-media views never show together. Each is inflated from its ViewStub
     * once and then cached, because an inflated stub leaves the hierarchy and a second lookup
     * would return null.
     */
    private fun handleEmptyContent(permissionsDeniedOverride: Boolean) {

        if (permissionsDeniedOverride) {
            if (noPermissionsGrantedView != null) {
                if (noMediaFoundView != null) {
                    // INVISIBLE hides the view but keeps its layout space.
                    noMediaFoundView!!.visibility = View.INVISIBLE
                }
                noPermissionsGrantedView!!.visibility = View.VISIBLE
                return
            }
            try {
                activity?.let { activity ->
                    val layoutStub =
                        activity.findViewById<ViewStub>(R.id.nopermissions)

                    noPermissionsGrantedView = layoutStub?.inflate()

                    noPermissionsGrantedView?.findViewById<View>(R.id.no_permissions_description)
                        ?.let { description ->
                            (description as AppCompatTextView).text =
                                String.format(
                                    resourceTranslation(R.string.request_access_permissions),
                                    PhotoSyncPrefs.appName()
                                );
                        }
                    // The "package" URI with this app's package name opens its own details page in
                    // system settings, where permissions can be granted.
                    noPermissionsGrantedView?.findViewById<View>(R.id.no_permissions_settings_button)
                        ?.setOnClickListener {
                            // open the system settings of the app so permissions can be granted
                            val settingsIntent = Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null)
                            )
                            activity.startActivity(settingsIntent)
                        }
                    noPermissionsGrantedView?.visibility = View.VISIBLE
                    if (noMediaFoundView != null) {
                        noMediaFoundView!!.visibility = View.INVISIBLE
                    }
                }
            } catch (e: NullPointerException) {
            }
        } else {
            // The no-media view waits until the store has loaded at least once, so an empty count
            // before the first scan does not flash it.
            if ((MediaBucket.getCount() == 0) && !VisualMediaStore.wasNeverLoaded()) {
                if (noMediaFoundView != null) {
                    noMediaFoundView!!.visibility = View.VISIBLE
                    if (noPermissionsGrantedView != null) {
                        noPermissionsGrantedView!!.visibility = View.INVISIBLE
                    }
                    return
                }
                try {
                    activity?.let { activity ->
                        val layoutStub =
                            activity.findViewById<ViewStub>(R.id.nomedia)

                        noMediaFoundView = layoutStub?.inflate()
                        noMediaFoundView?.let { noMediaFoundView ->
                                noMediaFoundView.visibility = View.VISIBLE
                        }
                        if (noPermissionsGrantedView != null) {
                            noPermissionsGrantedView!!.visibility = View.INVISIBLE
                        }
                    }
                } catch (e: NullPointerException) {
                }
            } else {
                if (noMediaFoundView != null) {
                    noMediaFoundView!!.visibility = View.INVISIBLE
                }
                if (noPermissionsGrantedView != null) {
                    noPermissionsGrantedView!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * A null bucket id leaves the active album unchanged. Switching album clears selections before
     * reloading.
     */
    fun setNewMediaBucket(bucket_id: String?, album_name: String?) {
        if (bucket_id != null) {
            try {
                PhotoSyncApp.setActiveAlbumID(bucket_id)
                PhotoSyncApp.setActiveAlbumName(album_name)
                keepSelections = false
                viewModel.loadData()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Does nothing before the adapter exists. Only the visible rows are rebound, e.g. positions 10
     * to 24 give a count of 15.
     */
    fun redraw() {
        if (adapter == null)
            return

        uiScope.launch {
                setAlbumStatus()
                adapter?.let {
                    it.notifyItemRangeChanged(
                        firstVisibleItemPosition,
                        lastVisibleItemPosition - firstVisibleItemPosition + 1
                    )
                }
        }
    }

    fun refresh() {
        Logger.getLogger(TAG).debug("call album content refresh")
        uiScope.launch {
                // A pending receive bucket becomes the active album and is then cleared, so it is
                // applied by one refresh only. This also drops selections.
                if (PhotoSyncApp.getReceiveBucket() != null) {
                    PhotoSyncApp.setActiveAlbumID(PhotoSyncApp.getReceiveBucket()!!.getIdentifier())
                    PhotoSyncApp.setActiveAlbumName(PhotoSyncApp.getReceiveBucket()!!.getDisplayName())
                    PhotoSyncApp.setReceiveBucket(null)
                    // clear selections
                    keepSelections = false
                }
                // changeAlbum is only set when selections are not kept.
                if (!keepSelections) {
                    changeAlbum = true
                }
                viewModel.loadData()
        }
    }

    companion object {
        val TAG: String

        ///////////////////////////////////////////////////////////////////////
        //
        // Companion stuff (static methods and constants)
        //
        ///////////////////////////////////////////////////////////////////////
        init {
            // simpleName is non-null for this named class, so the assertion holds.
            TAG = AlbumContentFragment::class.simpleName!!
        }
    }

    /**
     * Must be assigned before redraw, refresh or hideRefreshStatus run, or the lateinit access
     * throws.
     */
    internal lateinit var uiScope: CoroutineScope

    /**
     * Does nothing once the fragment has no view.
     */
    protected fun hideRefreshStatus() {
        uiScope.launch {
                view?.let {
                    val mSwipeRefreshLayout =
                        it.findViewById<SwipeRefreshLayout>(R.id.container)
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing) {
                        // Setting refreshing to false is posted to the layout's queue rather than
                        // done inline. It only happens while a refresh indicator is showing.
                        mSwipeRefreshLayout.post {
                            mSwipeRefreshLayout.setRefreshing(
                                false
                            )
                        }
                    }
                }
        }
    }
}
