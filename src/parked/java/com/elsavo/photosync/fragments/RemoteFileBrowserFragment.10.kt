package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Base for screens that browse files on a remote service. It hosts the broadcast receivers for
 * view settings, the viewer and cross transfers between two services, and it reports file
 * deletions.
 */
abstract class RemoteFileBrowserFragment :
    AlbumContentBaseFragment(),
    RemoteContentGridSettings,
    ActionBar.OnNavigationListener,
    AbstractPhotoSyncTransferClient.DeleteFileListener {

    /**
     * Stays null until a list exists. ViewerItemChangedReceiver does nothing while it is null.
     */
    var recyclerView: RecyclerView? = null

    protected var serviceConfiguration: ServiceConfiguration? = null

    companion object {
        val TAG: String = RemoteFileBrowserFragment::class.java.simpleName

        // Creates a new instance through the given constructor; returns null if that fails
        fun createObject(constructor: Constructor<*>, arguments: Array<Any?>): Any? {
            // Stays null when one of the listed exceptions is caught. Any other exception
            // propagates to the caller.
            var newObject: Any? = null
            try {
                newObject = constructor.newInstance(*arguments)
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

            return newObject
        }
    }

    private inner class StartDeviceSearchReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing "service" extra is read as id 0. If no service matches, no scanner is
                // opened.
                val service = AppPreferences.serviceWithId(it.getLongExtra("service", 0))
                service?.let { svc ->
                    val bundle = Bundle()
                    bundle.putBoolean("biscross", it.getBooleanExtra("iscross", false))
                    bundle.putBoolean("bisreceiving", it.getBooleanExtra("receive", false))
                    bundle.putLong("lserviceid", svc.id)
                    activity?.let { act ->
                        act.startHUDFor(HUDDeviceScanner::class.java, emptyResultContract, bundle)
                    }
                }
            }
        }
    }

    private inner class SetViewLayoutReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val viewLayout = it.getStringExtra("remote_view_layout")
                if (viewLayout != null) {
                    setViewLayout(viewLayout)
                }
            }
        }
    }

    private inner class SetViewFilterReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing extra gives filter 0, which is still applied.
                val viewFilter = it.getIntExtra("remote_view_filter", 0)
                setViewFilter(viewFilter)
            }
        }
    }

    private inner class SetViewOrderReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val viewOrder = it.getStringExtra("remote_view_order")
                if (viewOrder != null) {
                    setViewOrder(viewOrder)
                }
            }
        }
    }

    // Scrolls the list to the item shown in the viewer and records the screen rectangle of its thumbnail
    private inner class ViewerItemChangedReceiver : BroadcastReceiver() {
        /**
         * The target view may not be laid out yet right after scrollToPositionWithOffset, so
         * findViewByPosition can return null. This listener records the rectangle once scrolling
         * places the item.
         */
        var listener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val view = recyclerView.layoutManager?.findViewByPosition(position)
                if (view != null) {
                    val imageView = view.findViewById<View>(R.id.img) as AppCompatImageView
                    val array = IntArray(2)
                    imageView.getLocationOnScreen(array)
                    PhotoSyncApp.setCurrentlyViewedThumbnailRect(array[0], array[1], imageView.measuredWidth, imageView.measuredHeight)
                }
            }
        }
        /**
         * Guards against stacking the same scroll listener on the list for every broadcast this
         * receiver gets.
         */
        var listenerAdded = false
        var position = -1
        override fun onReceive(context: Context?, intent: Intent?) {
            if (recyclerView != null) {
                if (!listenerAdded) {
                    listenerAdded = true
                    recyclerView!!.addOnScrollListener(listener)
                }
                // The list position is one past the viewer's index: viewer item 0 is list position
                // 1. A null intent or a missing extra also gives position 1.
                position = (intent?.getIntExtra("position", 0) ?: 0) + 1
                (recyclerView!!.layoutManager as LinearLayoutManager?)!!.scrollToPositionWithOffset(position, 20)
                val view = (recyclerView!!.layoutManager as LinearLayoutManager?)!!.findViewByPosition(position)
                if (view != null) {
                    val imageView = view.findViewById<View>(R.id.img) as AppCompatImageView
                    val array = IntArray(2)
                    imageView.getLocationOnScreen(array)
                    PhotoSyncApp.setCurrentlyViewedThumbnailRect(array[0], array[1], imageView.measuredWidth, imageView.measuredHeight)
                }
            }
        }
    }

    private inner class CrossContinueTransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val targetService = PhotoSyncApp.getCrossTargetService()
            if (targetService != null) {
                val targetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
                if (targetServiceConfiguration != null) {
                    var succeeded = false
                    if (PhotoSyncPrefs.isValidService(targetService)) {
                        // A fixed target folder with no prompt starts the transfer at once.
                        // Otherwise the user first picks a caption or a folder.
                        if (!targetServiceConfiguration.selectFolder && targetServiceConfiguration.targetFolder.isNotEmpty()) {
                            startCrossTransfer(PhotoSyncApp.remoteSelectionType)
                        } else {
                            try {
                                val captionChangeFragment: String? = targetService.captionChangeFragement
                                // A null caption fragment name throws here and ends in the catch
                                // below. The error is logged and no window opens.
                                if (captionChangeFragment!!.isNotEmpty()) {
                                    val bundle = Bundle()
                                    bundle.putString("fragment", targetService.captionChangeFragement)
                                    bundle.putBoolean("isCrossTransfer", true)
                                    if (!targetService.isFolderBased) {
                                        bundle.putString("gallery", "1")
                                    }
                                    val topMostActivity: Activity? = PhotoSyncApp.getTopMostActivity()
                                    if (topMostActivity != null) {
                                        topMostActivity.startTabletAwareActivity(CaptionChangeActivity::class.java, emptyResultContract, bundle)
                                    }
                                } else {
                                    val bundle = Bundle()
                                    bundle.putString("fragment", targetService.remoteFolderBrowserFragment)
                                    bundle.putBoolean("isCrossTransfer", true)
                                    if (!targetService.isFolderBased) {
                                        bundle.putString("gallery", "1")
                                    }
                                    val topMostActivity: Activity? = PhotoSyncApp.getTopMostActivity()
                                    if (topMostActivity != null) {
                                        topMostActivity.startTabletAwareActivity(FolderBrowserActivity::class.java, emptyResultContract, bundle)
                                    }
                                }
                            } catch (e: NullPointerException) {
                                Logger.getLogger(TAG)
                                    .error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(e, "Error opening select before transfer window: "))
                            }
                        }
                        // Once the transfer or the picker is under way, this screen's activity is
                        // finished. When a hidden action menu exists, the activity is only made
                        // invisible instead.
                        try {
                            if (PhotoSyncApp.getHiddenActionMenu() == null) {
                                this@RemoteFileBrowserFragment.requireActivity().finish()
                            } else {
                                this@RemoteFileBrowserFragment.requireActivity().setVisible(false)
                            }
                        } catch (e: NullPointerException) {
                            // nothing to do here
                        }
                        // Set even when no top-most activity was found to show the picker.
                        succeeded = true
                    } else {
                        // The target service is not valid. On release 4.0 it is handled as a trial
                        // purchase; otherwise it is reported as unconfigured.
                        if (PhotoSyncPrefs.isRelease40()) {
                            val sKU: String? = PhotoSyncPrefs.getSkuForService(targetService)
                            if (sKU != null) {
                                val topMostActivity: Activity? = activity
                                if (topMostActivity != null) {
                                    if (PhotoSyncPrefs.isExpiredTrial(sKU)) {
                                        PhotoSyncPrefs.openTrialExpiredDialog(topMostActivity, sKU, trialExpiredContract, false)
                                        // An expired trial stops here, without the
                                        // unconfigured-service broadcast.
                                        return
                                    } else {
                                        PhotoSyncPrefs.showTrialMessage(sKU, topMostActivity, trialResultContract, false)
                                    }
                                    succeeded = true
                                }
                            }
                        } else {
                            // The settings configuration is cleared before the broadcast, so the
                            // settings flow starts without a configuration.
                            PhotoSyncApp.setSettingsServiceConfiguration(null as ServiceConfiguration?)
                            val broadcastIntent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
                            succeeded = true
                        }
                    }
                    // Falls through to the broadcast below when the trial path found no SKU or no
                    // activity.
                    if (succeeded) {
                        return
                    }
                }
                // Also reached when the cross target has no service configuration.
                PhotoSyncApp.setSettingsServiceConfiguration(null as ServiceConfiguration?)
                val a_intent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(a_intent)
            }
        }
    }

    private inner class RemoteServiceStartCrossTransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // The default 116 matches neither branch, so only the webservice-cross broadcast
                // is sent.
                val savedSelectionType = it.getIntExtra("SELECTION", 116)
                when (savedSelectionType) {
                    115 -> uiScope.launch {
                        startCrossTransfer(115)
                    }

                    117 -> uiScope.launch {
                        startCrossTransfer(117)
                    }
                }
            }
            // Sent for every call, including a null intent or an unmatched selection type.
            val a_intent = Intent("com.elsavo.photosync.webservice-cross")
            PhotoSyncApp.getAppContext().sendBroadcast(a_intent)
        }
    }

    private inner class StartWebServiceCrossTransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            startWebServiceCrossTransferHUD()
        }
    }

    private inner class StopDownloadReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            PhotoSyncApp.setDownloading(false)
        }
    }

    private inner class StartCrossTransferSendReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent != null) {
                startSendHUD(intent.getStringExtra("targetAlbumId"), intent.getStringExtra("targetAlbumName"))
            }
        }
    }

    private inner class RemoteErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val extras = it.extras
                if (extras != null) {
                    val bundle = Bundle()
                    bundle.putString("ttitle", extras.getString("ttitle"))
                    bundle.putString("tmessage", extras.getString("tmessage"))
                    bundle.putString("tpositive", extras.getString("tnegative"))
                    // A missing "dialogtype" is read as 0.
                    bundle.putInt("dialogtype", extras.getInt("dialogtype"))
                    uiScope.launch {
                        activity?.startAlertDialogFor(emptyResultContract, bundle)
                    }
                }
            }
        }
    }

    private inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val extras = intent.extras
                if (extras != null) {
                    val action = extras.getString("transfer-state")
                    // Every other transfer state is ignored.
                    if (action != null && action == "transfer-state-prepared") {
                        prepareTransferDone()
                    }
                }
            }
        }
    }

    private inner class USBCameraConnectionLostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            serviceConfiguration?.let {
                val serviceTitle = (it.service.target as PhotoSyncService).title.lowercase()
                // Only the USB camera service reacts to a lost connection, and the title is
                // compared in lower case. No dialog is shown once the fragment is detached.
                if (serviceTitle == "usb_camera" && activity != null) {
                    val bundle = Bundle()
                    bundle.putString("ttitle", R.string.error.resourceTranslation())
                    bundle.putString("tmessage", R.string.error_connection_to_camera_lost.resourceTranslation())
                    bundle.putString("tpositive", R.string.cancel.resourceTranslation())
                    bundle.putInt("dialogtype", 2)
                    activity?.let { it1 ->
                        it1.startAlertDialogFor(usbCameraDisconnectedContract, bundle)
                    }
                }
            }
        }
    }
}
