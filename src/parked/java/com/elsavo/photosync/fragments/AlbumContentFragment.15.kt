package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityOptionsCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.HUDReceiving
import com.elsavo.photosync.activities.HUDTransferError
import com.elsavo.photosync.activities.HUDTransferQuality
import com.elsavo.photosync.activities.NewFeaturesActivity
import com.elsavo.photosync.activities.QuickStartActivity
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Turns app broadcasts into actions on this fragment's grid and dialogs. Most receivers need an
 * attached activity and do nothing without one.
 */
class AlbumContentFragment: AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    protected var recyclerView: RecyclerView? = null
    // Mutable Booleans
    private var sendUnconfiguredActive: Boolean = false
    // Coroutines
    val uiScope = CoroutineScope(Dispatchers.Main)



    // BroadCastReceiver for showing Quickstart Guide dialog //
    private inner class ShowQuickstartReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val param = Bundle()
            // Both QuickStart and NewFeatures are opened with the fullscreen flag set.
            param.putBoolean("fullscreen", true)
            activity?.let {
                startActivityFor(it, QuickStartActivity::class.java, startQuickstartContract, param)
            }
        }
    }

    // BroadCastReceiver for RecyclerView refresh //
    private inner class ShowRefreshReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showRefreshStatus()
        }
    }

    // BroadCastReceiver for switching the view mode //
    private inner class SwitchViewModeReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Mode 1 runs the first switch task and any other value runs the second. The title is
            // updated before either task starts.
            if (PhotoSyncPrefs.getLocalViewMode() == 1) {
                setAlbumTitle()
                // The task runs on the main thread through uiScope.
                uiScope.launch {
                    switchViewModeTask1()
                }
            }
            else {
                setAlbumTitle()
                uiScope.launch {
                    switchViewModeTask2()
                }
            }
        }
    }

    // BroadCastReceiver for showing the new features dialog //
    private inner class ShowNewFeaturesReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Posting waits until the RecyclerView's queued work has run. If there is no
            // RecyclerView, the screen is never launched.
            recyclerView?.post {
                val param = Bundle()
                param.putBoolean("fullscreen", true)
                activity?.let {
                    startActivityFor(it, NewFeaturesActivity::class.java, startNewFeaturesContract, param)
                }
            }
        }
    }

    // BroadCastReceiver for opening the action menu for shared content //
    private inner class ShareContentReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity?.let { activity ->
                val actionIntent = Intent(activity, ActionMenu::class.java)
                // The download flag is cleared first, so the menu opens for shared content and not
                // in download mode.
                PhotoSyncApp.setActionMenuDownload(false)
                actionIntent.putExtra("orient", 0)
                actionIntent.putExtra("caller", "PhotoSync")
                actionIntent.putExtra("shared", true)
                // The scene transition starts from the hosting activity, which must be attached.
                // If the fragment is detached, the menu is not opened.
                showActionMenuContract.launch(actionIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity))
            }
        }
    }

    // BroadCastReceiver for showing the receiving HUD //
    private inner class ShowReceivingHUDReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // The settings may be absent. A null is passed on to the HUD as it is.
                val settings = it.getSerializableExtra("settings") as TransferSettings?
                val param = Bundle()
                param.putSerializable("settings", settings)
                activity?.let { activity ->
                    startHUDFor(activity, HUDReceiving::class.java, emptyResultContract, param)
                }
            }
        }
    }

    // BroadCastReceiver for notifying about transfer error //
    private inner class ShowTransferErrorReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            activity?.let {
                startHUDFor(it, HUDTransferError::class.java, emptyResultContract, null)
            }
        }
    }

    // BroadCastReceiver for showing autotransfer info //
    private inner class StartAutotransferReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            showAutotransferInfo()
        }
    }



    // BroadCastReceiver for showing the transfer-quality-choice dialog <Transfer Quality Choice HUD> //
    private inner class TransferQualityChoiceReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val param = Bundle()
            // All button and title texts are translated here before the HUD starts.
            param.putString("ttitle", resourceTranslation(R.string.select_transfer_quality))
            param.putString("tpositive", resourceTranslation(R.string.ok))
            param.putString("tnegative", resourceTranslation(R.string.close))
            param.putInt("dialogtype", 3)
            activity?.let {
                startHUDFor(it, HUDTransferQuality::class.java, transferQualityResultContract, param)
            }
        }
    }

    // Receivers for web service transfers //
    // BroadCastReceiver for starting a web service transfer //
    private inner class StartWebServiceTransferReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            startWebServiceTransfer()
        }
    }

    // BroadCastReceiver for showing the web service send HUD //
    private inner class StartWebServiceSendReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The service title may be null, and it is passed on unchanged.
            val serviceTitle = intent?.getStringExtra("service")
            startWebServiceSendHUD(serviceTitle)
        }
    }

    // Receivers for view settings //
    // BroadCastReceiver for setting view options //
    private inner class SetViewOptionReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A missing option is ignored, unlike filter, order and grouping, which fall back to
            // defaults.
            val option = intent.getStringExtra("pref_key_view_options") ?: return
            setViewOption(option)
        }
    }

    // BroadCastReceiver for setting the view filter //
    private inner class SetViewFilterReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without the extra, or with a null intent, filter 0 is applied.
            val filter = intent?.getIntExtra("pref_key_view_filter", 0) ?: 0
            setViewFilter(filter)
        }
    }

    // BroadCastReceiver for setting sort order //
    private inner class SetViewOrderReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without the extra, or with a null intent, sort order 4 is applied.
            val order = intent?.getIntExtra("pref_key_sort_order_value", 4) ?: 4
            setViewOrder(order)
        }
    }

    // BroadCastReceiver for setting grouping //
    private inner class SetGroupByReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Without the extra, or with a null intent, grouping index 0 is applied.
            val index = intent?.getIntExtra("pref_key_moments_view", 0) ?: 0
            setGroupBy(index)
        }
    }

    // BroadCastReceiver for re-laying out the grid after an aspect change //
    private inner class ViewAspectReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerView?.let {
                // The transition must start before the layout changes, so it captures the old
                // state and animates to the new grid.
                TransitionManager.beginDelayedTransition(it)
                // The grid is rebuilt with the stored grid size, so the current zoom level is
                // kept.
                setRecyclerViewLayout(PhotoSyncPrefs.getGridSize())
            }
        }
    }

    // BroadCastReceiver for re-laying out the grid after a square setting change //
    private inner class ViewSquareReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerView?.let {
                TransitionManager.beginDelayedTransition(it)
                setRecyclerViewLayout(PhotoSyncPrefs.getGridSize())
            }
        }
    }

    // BroadCastReceiver for zooming the grid in //
    private inner class ZoomInReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            zoomIn()
        }
    }

    // BroadCastReceiver for zooming the grid out //
    private inner class ZoomOutReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            zoomOut()
        }
    }

    // BroadCastReceiver for opening a media item //
    private inner class ViewMediaItemReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val bucketId = it.getStringExtra("bucket")
                val itemId = it.getStringExtra("selected")
                // An item opens only when both the bucket and the item id are present.
                if (bucketId != null && itemId != null) {
                    viewItem(bucketId, itemId)
                }
            }
        }
    }

    // BroadCastReceiver for scrolling the grid to the item currently shown in the viewer //
    private inner class ViewerItemChangedReceiver: BroadcastReceiver() {
        /**
         * Stays -1 until the first broadcast arrives.
         */
        var position: Int = -1
        var listenerAdded = false
        /**
         * The listener is built with this receiver, so it can read the position updated below.
         */
        var listener: RecyclerView.OnScrollListener = viewerItemScrollListener(this)

        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerView?.let {
                // The listener is added only on the first broadcast that finds a RecyclerView.
                // Adding it on every broadcast would stack duplicate listeners that all react to
                // each scroll.
                if (!listenerAdded) {
                    listenerAdded = true
                    it.addOnScrollListener(listener)
                }
                // Grid positions here run one ahead of the viewer's index, so viewer item 0 maps
                // to grid position 1. A missing extra or null intent also gives position 1.
                position = (intent?.getIntExtra("position", 0) ?: 0) + 1
                val layoutManager = it.layoutManager
                if (layoutManager != null) {
                    (layoutManager as GridLayoutManager).scrollToPositionWithOffset(position, 20)
                    // Right after a scroll request the item may not be laid out yet. Then this is
                    // null and the thumbnail rect keeps its previous value.
                    val scrollView = layoutManager.findViewByPosition(position)
                    scrollView?.let { viewItem ->
                        val img = viewItem.findViewById<AppCompatImageView>(R.id.img)
                        img?.let { view ->
                            val locations = IntArray(2)
                            view.getLocationOnScreen(locations)
                            // Stores the thumbnail's screen x and y with its measured width and
                            // height, so the viewer has a matching on-screen rect.
                            PhotoSyncApp.setCurrentlyViewedThumbnailRect(locations[0], locations[1], view.measuredWidth, view.measuredHeight)
                        }
                    }
                }
            }
        }
    }

    // BroadCastReceiver for triggering Device Search View //
    private inner class StartDeviceSearchReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing extra gives id 0L. An id with no matching service opens nothing.
                val serviceId = it.getLongExtra("service", 0L)

                val service = AppPreferences.serviceWithId(serviceId)
                service?.let { psService ->
                    val param = Bundle()
                    param.putBoolean("biscross", it.getBooleanExtra("iscross", false))
                    param.putBoolean("bisreceiving", it.getBooleanExtra("receive", false))
                    // The HUD gets the id of the service that was found, not the raw extra.
                    param.putLong("lserviceid", psService.id)

                    activity?.let { activity ->
                        startHUDFor(activity, HUDDeviceScanner::class.java, emptyResultContract, param)
                    }
                }
            }
        }
    }

    // BroadCastReceiver for triggering USB Search View //
    private inner class StartUSBSearchReceiver: BroadcastReceiver() {
        /**
         * USB search opens the same scanner HUD with the same parameters as device search.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val serviceId = it.getLongExtra("service", 0L)

                val service = AppPreferences.serviceWithId(serviceId)
                service?.let { psService ->
                    val param = Bundle()
                    param.putBoolean("biscross", it.getBooleanExtra("iscross", false))
                    param.putBoolean("bisreceiving", it.getBooleanExtra("receive", false))
                    param.putLong("lserviceid", psService.id)

                    activity?.let { activity ->
                        startHUDFor(activity, HUDDeviceScanner::class.java, emptyResultContract, param)
                    }
                }
            }
        }
    }

    // BroadCastReceiver for sending to a service that is not configured yet //
    private inner class SendUnconfiguredServiceReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // While this flag is set, further broadcasts are ignored, so a second authentication
            // dialog cannot open over the first. Only the valid-service branch sets it.
            if (sendUnconfiguredActive) return

            // With no active service, nothing happens.
            val currentService = PhotoSyncApp.getActiveService() ?: return
            if (PhotoSyncPrefs.isValidService(currentService)) {
                sendUnconfiguredActive = true
                // This service reports to its own result contract and gets no icon. Every other
                // service uses the shared contract and passes its action-menu icon.
                if (currentService.title == "GooglePlus") {
                    val params = Bundle()
                    // The translation key comes from the lowercased title, e.g. "GooglePlus" gives
                    // "googleplus_authentication_title".
                    params.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", currentService.title.lowercase())))
                    params.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", currentService.title.lowercase())))
                    params.putString("tpositive", resourceTranslation(R.string.ok))
                    params.putString("tnegative", resourceTranslation(R.string.cancel))
                    params.putInt("dialogtype", 0)
                    activity?.let { activity ->
                        startAlertDialogFor(activity, authenticationWithGooglePhotosResultContract, params)
                    }
                }
                else {
                    val params = Bundle()
                    params.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", currentService.title.lowercase())))
                    params.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", currentService.title.lowercase())))
                    params.putString("tpositive", resourceTranslation(R.string.ok))
                    params.putString("tnegative", resourceTranslation(R.string.cancel))
                    params.putInt("dialogtype", 0)
                    params.putInt("iimage", PhotoSyncPrefs.getServiceActionMenuIconResource(currentService))
                    activity?.let { activity ->
                        startAlertDialogFor(activity, authenticationWithServiceResultContract, params)
                    }
                }
            }
            else if (PhotoSyncPrefs.isRelease40()) {
                // A service without a trial SKU gets no dialog at all.
                val trialSku = PhotoSyncPrefs.getSkuForService(currentService) ?: return
                activity?.let { activity ->
                    if (PhotoSyncPrefs.isExpiredTrial(trialSku)) {
                        PhotoSyncPrefs.openTrialExpiredDialog(activity, trialSku, trialExpiredContract, false)
                    }
                    else {
                        PhotoSyncPrefs.showTrialMessage(trialSku, activity, trialResultContract, false)
                    }

                }
            }
            else {
                activity?.let { activity ->
                    val params = HashMap<String, Any>()
                    // Tells the feature-level screen whether the service needs premium rather than
                    // the base upgrade.
                    params["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(currentService)
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, params)
                }
            }
        }
    }
}
