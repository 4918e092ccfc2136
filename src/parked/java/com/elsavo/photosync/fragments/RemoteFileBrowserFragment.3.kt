package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.Gravity
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import org.apache.log4j.Logger

abstract class RemoteFileBrowserFragment : AlbumContentBaseFragment(), RemoteContentGridSettings,
    ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {

    companion object {

        val TAG: String = RemoteFileBrowserFragment::class.java.simpleName

        /**
         * Builds an instance reflectively from the given constructor. Any of the listed reflection
         * failures is printed and turned into a null result, so callers must handle null. Other
         * exceptions still propagate.
         */
        fun createObject(constructor: Constructor<*>, arguments: Array<Any?>): Any? {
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

    /**
     * Registered at construction, which is early enough for the fragment lifecycle. Its result is
     * ignored.
     */
    val mediaContextActivityContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(StartActivityForResult()) { _ ->
        }

    var adapter: RemoteFileRecyclerViewAdapter? = null
        private set

    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null

    /**
     * Chooses whether a confirmed delete removes only the current remote file or the whole
     * selection.
     */
    private var delete_singleitem = false
    private var delete_singleitemid: String? = ""
    /**
     * Holds the action-menu code 110, 111 or 112 while the user picks a local folder. 0 means none
     * was chosen.
     */
    private var downloadType = 0
    /**
     * Set by the local folder selection result before startTransfer runs.
     */
    private var localDownloadBucket: MediaBucket? = null
    private var foregroundListener: Foreground.Listener? = null

    /**
     * Receivers are created once per fragment instance. The registration checks depend on the same
     * objects being passed each time.
     */
    private val _usbCameraConnectionLostReceiver: BroadcastReceiver = USBCameraConnectionLostReceiver()
    private val _startCrossTransferSendReceiver: BroadcastReceiver = StartCrossTransferSendReceiver()
    private val _startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()
    private val _viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()
    private val _crossContinueTransferReceiver: BroadcastReceiver = CrossContinueTransferReceiver()
    private val _startWebServiceCrossTransferReceiver: BroadcastReceiver = StartWebServiceCrossTransferReceiver()
    private val _cancelDownloadReceiver: BroadcastReceiver = CancelDownloadReceiver()
    private val _stopDownloadReceiver: BroadcastReceiver = StopDownloadReceiver()
    private val _remoteErrorReceiver: BroadcastReceiver = RemoteErrorReceiver()
    private val _setViewLayoutReceiver: BroadcastReceiver = SetViewLayoutReceiver()
    private val _setViewFilterReceiver: BroadcastReceiver = SetViewFilterReceiver()
    private val _setViewOrderReceiver: BroadcastReceiver = SetViewOrderReceiver()
    private val _remoteServiceStartCrossTransferReceiver: BroadcastReceiver = RemoteServiceStartCrossTransferReceiver()

    private var networkRequest: NetworkRequest? = null
    private var connectivityManager: ConnectivityManager? = null
    private val networkCallback = RemoteFileBrowserNetworkCallback()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Foreground.addListener(foregroundListener)

        // Each receiver is registered only if ReceiverManager does not already report it as
        // registered, so a repeated onCreate does not add a second registration of the same
        // instance.
        run {
            val filter = IntentFilter("com.elsavo.photosync.usbconnectionlost-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_usbCameraConnectionLostReceiver))
                ReceiverManager.registerReceiver(_usbCameraConnectionLostReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.startcrosssend-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startCrossTransferSendReceiver))
                ReceiverManager.registerReceiver(_startCrossTransferSendReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.startcrossdevicesearch-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startDeviceSearchReceiver))
                ReceiverManager.registerReceiver(_startDeviceSearchReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.webservice-cross")
            if (!ReceiverManager.isReceiverRegistered(_startWebServiceCrossTransferReceiver))
                ReceiverManager.registerReceiver(_startWebServiceCrossTransferReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.remoteerror-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_remoteErrorReceiver))
                ReceiverManager.registerReceiver(_remoteErrorReceiver, filter)
        }
        run {
            val f = IntentFilter("com.elsavo.photosync.remotevieweritemchanged-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_viewerItemChangedReceiver))
                ReceiverManager.registerReceiver(_viewerItemChangedReceiver, f)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.canceldownload-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_cancelDownloadReceiver))
                ReceiverManager.registerReceiver(_cancelDownloadReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.downloading-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_stopDownloadReceiver))
                ReceiverManager.registerReceiver(_stopDownloadReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.setremoteviewlayout-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setViewLayoutReceiver))
                ReceiverManager.registerReceiver(_setViewLayoutReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.setremoteviewfilter-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setViewFilterReceiver))
                ReceiverManager.registerReceiver(_setViewFilterReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.setremotevieworder-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setViewOrderReceiver))
                ReceiverManager.registerReceiver(_setViewOrderReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.continuecrosstransfer-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_crossContinueTransferReceiver))
                ReceiverManager.registerReceiver(_crossContinueTransferReceiver, filter)
        }
        run {
            val filter = IntentFilter("com.elsavo.photosync.remoteservice-start-cross")
            if (!ReceiverManager.isReceiverRegistered(_remoteServiceStartCrossTransferReceiver))
                ReceiverManager.registerReceiver(_remoteServiceStartCrossTransferReceiver, filter)
        }

        // Result contracts are registered in onCreate because androidx requires registration
        // before the fragment reaches the STARTED state.
        emptyResultContract =
            registerForActivityResult(StartActivityForResult()) { _ ->
                // Do nothing...
            }

        // Captured so the callbacks below can continue work on this fragment after the result
        // arrives.
        val resultContinuationHost = this
        trialResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.crossTargetService
                    if (service != null) {
                        PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), TrialActivationCallback(resultContinuationHost))
                    }
                }
            }

        trialExpiredContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        try {
                            val sku = PhotoSyncPrefs.getSkuForService(service)
                            if (sku != null) {
                                val storeUrl = PhotoSyncPrefs.getStoreURL(sku)
                                if (storeUrl != null) {
                                    val intent = Intent(Intent.ACTION_VIEW, storeUrl)
                                    activity?.startActivity(intent)
                                }
                            }
                        } catch (e: ActivityNotFoundException) {
                            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "There is no app installed that is able to handle web URLs: "))
                        }
                    }
                }
            }

        remoteImageViewerResultContract =
            registerForActivityResult(StartActivityForResult()) { _ ->
                // Do nothing...
            }

        // Completes a download started from the action menu (codes 110–112). downloadType was
        // stored before this activity was launched.
        localFolderSelectionContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    if (data != null) {
                        val downloadBucketName = data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME)
                        val downloadBucketId = data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID)
                        // A null id or the id "new" means the user asked for a new folder, so a
                        // bucket is built from the returned name and id instead of being looked
                        // up.
                        if (downloadBucketId == null || downloadBucketId == "new")
                            localDownloadBucket = MediaBucket(downloadBucketName, downloadBucketId, 0)
                        else
                            localDownloadBucket = VisualMediaStore.getBucketWithId(downloadBucketId)
                        // The transfer starts only when a bucket was resolved. A failed lookup
                        // leaves the selection without effect.
                        if (localDownloadBucket != null)
                            startTransfer()
                    }
                }
            }

        // A RESULT_OK with data goes to the pending listener. A RESULT_OK with no listener just
        // refreshes. A RESULT_OK with a listener but no data does nothing.
        reAuthenticationResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    if (_reauthListener == null) {
                        refresh()
                        return@registerForActivityResult
                    }
                    val data = result.data
                    if (data != null) {
                        _reauthListener?.onReAuthenticationSuccess(data, ReAuthenticationSuccessCallback(resultContinuationHost))
                        return@registerForActivityResult
                    }
                } else
                if (result.resultCode == Activity.RESULT_CANCELED) {
                    if (_reauthListener != null) {
                        _reauthListener?.onReAuthenticationFailure(ReAuthenticationFailureCallback(resultContinuationHost))
                        return@registerForActivityResult
                    }
                    val extras = Bundle()
                    extras.putString("ttitle", R.string.error.resourceTranslation())
                    val tmessageTemplate = resources.getString(R.string.error_reauthentication_failed)
                    val tmessage = String.format(tmessageTemplate, PhotoSyncPrefs.appName())
                    extras.putString("tmessage", tmessage)
                    extras.putString("tpositive", R.string.cancel.resourceTranslation())
                    extras.putInt("dialogtype", 2)
                    activity?.let {
                        it.startAlertDialogFor(emptyResultContract, extras)
                    }
                    hideProgress()
                }
            }

        // Codes 100–104 change the selection or synced marks and then redraw. Codes 110–112 are
        // remembered as the download type before the folder picker opens. Codes 115–117 are passed
        // on unchanged to startCrossTransfer.
        actionMenuResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                when (result.resultCode) {
                    100 -> {
                        adapter?.selectAll()
                        redraw()
                    }
                    101 -> {
                        adapter?.deselectAll()
                        redraw()
                    }
                    102 -> {
                        val context = PhotoSyncApp.appContext
                        val hint = context.resources.getString(R.string.select_range_description)
                        val toast = Toast.makeText(context, hint, Toast.LENGTH_LONG)
                        toast.setMargin(15f, 15f)
                        toast.setGravity(Gravity.BOTTOM or Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                    103 -> {
                        adapter?.markAllSynced()
                        redraw()
                    }
                    104 -> {
                        adapter?.markSelectedSynced()
                        redraw()
                    }
                    110 -> {
                        downloadType = 110
                        showLocalFolderSelection()
                    }
                    111 -> {
                        downloadType = 111
                        showLocalFolderSelection()
                    }
                    112 -> {
                        downloadType = 112
                        showLocalFolderSelection()
                    }
                    115, 116, 117 -> {
                        startCrossTransfer(result.resultCode)
                    }
                    else -> {
                        // Do nothing...
                    }
                }
            }

        // Code 10 confirms the delete and code 11 cancels it.
        deleteMessageResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                when (result.resultCode) {
                    10 -> {
                        PhotoSyncApp.setSending(true)
                        // The delete runs on whatever browser fragment currently sits in
                        // R.id.remotecontent, which need not be this instance.
                        val act = activity
                        if (act != null) {
                            if (delete_singleitem) {
                                val remotefragment = act.supportFragmentManager.findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                                if (remotefragment != null) {
                                    remotefragment.deleteObject(PhotoSyncApp.selectedRemoteFile)
                                }
                            } else {
                                val remotefragment = act.supportFragmentManager.findFragmentById(R.id.remotecontent) as RemoteFileBrowserFragment?
                                if (remotefragment != null) {
                                    remotefragment.deleteSelectedObjects()
                                }
                            }
                        }
                    }
                    11 -> {
                        // delete_singleitemid must be non-null here. An empty id means there is no
                        // single-item selection to undo. Both flags are reset so the next
                        // confirmation starts clean.
                        if (delete_singleitemid!!.isNotEmpty())
                            PhotoSyncApp.selectedRemoteFile?.let { PhotoSyncApp.setRemoteSelected(it, false) }
                        delete_singleitem = false
                        delete_singleitemid = ""
                    }
                }
            }

        loadDirectoryErrorResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode != 10)
                    return@registerForActivityResult
                openRootFolder()
            }

        historyResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    // A missing result intent or extras ends processing. A missing "selected" key
                    // yields -1, which is ignored, so only a non-negative history index is
                    // applied.
                    val selected = data?.extras?.getInt("selected", -1) ?: return@registerForActivityResult
                    if (selected > -1) {
                        changeToHistoryEntry(selected)
                    }
                }
            }

        // Whatever the dialog returns, the transfer is cancelled and the hosting activity finishes
        // with result 10. Nothing happens if the fragment is no longer attached.
        usbCameraDisconnectedContract =
            registerForActivityResult(StartActivityForResult()) { _ ->
                val act = activity
                if (act != null) {
                    cancel()
                    act.setResult(10)
                    act.finish()
                }
            }

        // Asks for an internet-capable network carried over Wi-Fi or cellular. Several transport
        // types match a network with any one of them.
        networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        // The application context is used, so the service handle does not depend on this
        // fragment's activity.
        val connMgr = PhotoSyncApp.application.applicationContext.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        connectivityManager = connMgr
        // The request stays active, and networkCallback keeps receiving events, until it is
        // unregistered with this same callback instance.
        if (networkRequest != null && connMgr != null)
            connMgr.requestNetwork(networkRequest!!, networkCallback)
    }

}
