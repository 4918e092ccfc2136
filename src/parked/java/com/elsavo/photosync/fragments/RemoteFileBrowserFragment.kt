package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.elsavo.android.Foreground
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.tasks.RemoteFileDownloadAsyncTask
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * Abstract base for the remote file grid. Its init block reads the active service configuration
 * and builds the directory history during construction, before the fragment is attached.
 */
abstract class RemoteFileBrowserFragment @Throws(JSONException::class) constructor() : AlbumContentBaseFragment(), RemoteContentGridSettings,
    ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {
    var recyclerView: RecyclerView? = null
    var adapter: RemoteFileRecyclerViewAdapter? = null

    /**
     * This reads the adapter that is attached to the view right now, not the adapter field. It is
     * null when there is no view or no adapter. Any other adapter type makes the cast throw
     * ClassCastException.
     */
    val remoteFileAdapter: RemoteFileRecyclerViewAdapter?
        get() {
            recyclerView?.adapter?.let {
                return it as RemoteFileRecyclerViewAdapter
            }
            return null
        }

    protected var serviceConfiguration: ServiceConfiguration? = null
    /**
     * Others can read it, but only this class and subclasses can replace it.
     */
    var additionalInformation = JSONObject()
        protected set

    protected val networkScope = CoroutineScope(Dispatchers.IO)
    protected val defaultScope = CoroutineScope(Dispatchers.Default)
    protected val uiScope = CoroutineScope(Dispatchers.Main)

    var isLoading = false
    var isRoot = false
    protected var isGallery = false
    private var history = ArrayList<RemoteFile>()
    private var historyBackup: ArrayList<RemoteFile>? = null

    private var imageSizeDP = 0
    private var optimumImageSize = 0
    private var optimumColumnsize = 0
    protected var remoteFileLayoutManager: GridLayoutManager? = null

    private var temporaryDownload: File? = null
    private var localDownloadBucket: MediaBucket? = null
    private var showIcon = true
    private var settings: TransferSettings? = null

    private var client: AbstractPhotoSyncTransferClient? = null

    private var downloadAsyncTask: RemoteFileDownloadAsyncTask? = null
    private var downloadFiles: ArrayList<RemoteFile>? = null
    var firstPosition = 0
    private var loaderException: Exception? = null

    private var connectivityManager: ConnectivityManager? = null
    private var networkRequest: NetworkRequest? = null
    private lateinit var loadingProgress: View
    private lateinit var noMediaFoundView: View

    private val _refreshReceiver: BroadcastReceiver = MyReceiver()
    private inner class MyReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.extras?.let { extras ->
                    extras.getString("transfer-state")?.let {
                        // Only the prepared state starts prepareTransferDone. Other transfer
                        // states, and intents without extras, are ignored.
                        if (it == "transfer-state-prepared") prepareTransferDone()
                    }
                }
            }
        }
    }

    private val _usbCameraConnectionLostReceiver: BroadcastReceiver = USBCameraConnectionLostReceiver()

    // Fields for multi-selection
    private var multiSelection = false
    private var multiselectionSnackbar: Snackbar? = null
    private var multiSelectionStart = -1

    protected var downloadType = 0
    private var transferPct = 0.0

    companion object {
        val TAG = "RemoteFileBrowserFragment"

        /**
         * Any reflective failure, including an exception thrown inside the constructor (wrapped as
         * InvocationTargetException), is printed and turned into a null result. Callers must
         * handle null.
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
     * registerForActivityResult must run while the fragment is being initialized, which is why
     * this is a property initializer. The result code is read but not acted on.
     */
    private val selectBeforeTransferContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.resultCode
        }

    private var foregroundListener: Foreground.Listener? = object : Foreground.Listener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
        }
    }

    private val _cancelDownloadReceiver: BroadcastReceiver = CancelDownloadReceiver()
    private inner class CancelDownloadReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            cancel()
        }
    }

    private val _stopDownloadReceiver: BroadcastReceiver = StopDownloadReceiver()
    private inner class StopDownloadReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This only clears the global downloading flag. Unlike the cancel receiver, it does
            // not call cancel().
            PhotoSyncApp.downloading = false
        }
    }

    private val _crossContinueTransferReceiver: BroadcastReceiver = CrossContinueTransferReceiver()

    private val _startWebServiceCrossTransferReceiver: BroadcastReceiver = StartWebServiceCrossTransferReceiver()
    private inner class StartWebServiceCrossTransferReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            startWebServiceCrossTransferHUD()
        }
    }

    private val _startCrossTransferSendReceiver: BroadcastReceiver = StartCrossTransferSendReceiver()
    private inner class StartCrossTransferSendReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                startSendHUD(it.getStringExtra("targetAlbumId"), it.getStringExtra("targetAlbumName"))
            }
        }
    }

    private val _viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()

    private val _remoteErrorReceiver: BroadcastReceiver = RemoteErrorReceiver()
    private inner class RemoteErrorReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.extras?.let { extras ->
                    val bundle = Bundle()
                    bundle.putString("ttitle", extras.getString("ttitle"))
                    bundle.putString("tmessage", extras.getString("tmessage"))
                    bundle.putString("tpositive", extras.getString("tnegative"))
                    bundle.putInt("dialogtype", extras.getInt("dialogtype"))
                    // The error action is dispatched on the main dispatcher rather than run
                    // directly inside onReceive.
                    uiScope.launch {
                        RemoteErrorReceiverAction(this@RemoteFileBrowserFragment, bundle, client)
                    }
                }
            }
        }
    }

    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null
    private var _reauthResultcode = -1
    lateinit var actionMenuResultContract: ActivityResultLauncher<Intent>
    lateinit var deleteMessageResultContract: ActivityResultLauncher<Intent>
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    lateinit var historyResultContract: ActivityResultLauncher<Intent>
    lateinit var loadDirectoryErrorResultContract: ActivityResultLauncher<Intent>
    lateinit var remoteImageViewerResultContract: ActivityResultLauncher<Intent>
    lateinit var reAuthenticationResultContract: ActivityResultLauncher<Intent>
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    lateinit var trialResultContract: ActivityResultLauncher<Intent>
    lateinit var usbCameraDisconnectedContract: ActivityResultLauncher<Intent>
    lateinit var localFolderSelectionContract: ActivityResultLauncher<Intent>

    private val _setViewLayoutReceiver: BroadcastReceiver = SetViewLayoutReceiver()
    private inner class SetViewLayoutReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.getStringExtra("remote_view_layout")?.let { viewLayout ->
                    setViewLayout(viewLayout)
                }
            }
        }
    }

    private var delete_singleitem = false
    private var delete_singleitemid: String? = ""
    private var deleteSelections: ArrayList<RemoteFile>? = null

    private val _remoteServiceStartCrossTransferReceiver: BroadcastReceiver = RemoteServiceStartCrossTransferReceiver()

    private val _setViewOrderReceiver: BroadcastReceiver = SetViewOrderReceiver()
    private inner class SetViewOrderReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.getStringExtra("remote_view_order")?.let { viewOrder ->
                    setViewOrder(viewOrder)
                }
            }
        }
    }

    private val _setViewFilterReceiver: BroadcastReceiver = SetViewFilterReceiver()
    private inner class SetViewFilterReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // A missing extra is passed on as filter 0.
                val filter = it.getIntExtra("remote_view_filter", 0)
                setViewFilter(filter)
            }
        }
    }

    private val _startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()

    /**
     * Each result code picks one action. The delete and viewer branches act on whatever fragment
     * sits in R.id.remotecontent, which may differ from this instance. If that fragment is not a
     * RemoteFileBrowserFragment, the cast throws.
     */
    private val mediaContextActivityContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result.resultCode == 9566) {
            activity?.supportFragmentManager?.findFragmentById(R.id.remotecontent)?.let {
                val fragment = it as RemoteFileBrowserFragment
                // A single selected remote file takes priority over the multi-selection.
                if (PhotoSyncApp.selectedRemoteFile != null) fragment.deleteObject(PhotoSyncApp.selectedRemoteFile!!) else fragment.deleteSelectedObjects()
            }
        } else if(result.resultCode == 9565) {
            // A 9565 result without data does nothing.
            result.data?.let {
                if (it.getBooleanExtra(MediaContextActivity.PARAM_SINGLEITEM, false)) {
                    delete_singleitem = true
                    delete_singleitemid = it.getStringExtra(MediaContextActivity.PARAM_SINGLEITEM_ID)

                    // In single-item mode the chosen file is also marked selected before the
                    // delete message is built.
                    PhotoSyncApp.selectedRemoteFile?.let { selected -> PhotoSyncApp.setRemoteSelected(selected, true) }
                } else {
                    delete_singleitem = false
                    // The id is reset to "" rather than null. In the single-item branch,
                    // getStringExtra may still leave it null.
                    delete_singleitemid = ""
                }
                deleteMessage()
            }
        } else if(result.resultCode == 7103) {
            activity?.supportFragmentManager?.findFragmentById(R.id.remotecontent)?.let {
                val fragment = it as RemoteFileBrowserFragment
                fragment.showImageViewer(fragment.firstPosition)
            }
        } else if(result.resultCode == 7104) {
            PhotoSyncApp.selectedRemoteFile?.let {
                // The elvis branch runs whenever the let yields null. That includes the case where
                // no single file is selected, so the action then applies to the multi-selection.
                markFileSynced(it)
            } ?: markSelectedSynced()
        } else if(result.resultCode == 7105) {
            PhotoSyncApp.selectedRemoteFile?.let {
                markFileUnsynced(it)
            } ?: markSelectedUnsynced()
        }
    }

    private var gridSpanSize = 4

    /**
     * Availability, capability changes and loss all lead to the same status refresh, so a single
     * handler covers every network transition.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            updateConnectionStatus()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            updateConnectionStatus()
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            updateConnectionStatus()
        }
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so every field above
     * already holds its initial value here. The configuration is captured once, so later changes
     * to the active configuration are not seen by this instance.
     */
    init {
        serviceConfiguration = PhotoSyncApp.activeServiceConfiguration
        initDirHistory()
    }
}
