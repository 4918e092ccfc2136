/*
 * Shows one remote service's folder listing in a RecyclerView, as a grid or a list, and drives
 * selection, deletion, sync marks, downloads into a local bucket and cross transfers from it.
 * Subclasses supply the history moves, and a finished listing comes back through loadDirectory,
 * which either commits the directory history or rolls it back. onCreate registers the broadcast
 * receivers and result launchers that HUD and dialog screens answer. onViewCreated builds the list
 * and starts the first load. A download runs as a chain: startTransfer opens the HUD, a prepared
 * broadcast calls prepareTransferDone, and each finished file starts the next task.
 */
package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.elsavo.android.Foreground
import com.elsavo.extensions.fileExtension
import com.elsavo.extensions.releaseOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDCrossTransfer
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.HUDDownloading
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.activities.HistorySelectionActivity
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.RemoteFileRecyclerViewAdapter
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.encryption.TBAssetEncryptorDecryptor
import com.elsavo.photosync.listeners.RecyclerViewTouchListener
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.media.RemoteInputStreamManager
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.services.AbstractPhotoSyncTransferClient
import com.elsavo.photosync.services.RemoteFileLoaderAsyncTask
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.tasks.RemoteFileDownloadAsyncTask
import com.elsavo.photosync.tasks.RemoteThumbnailAsyncTask
import com.elsavo.photosync.viewer.RemoteImageViewer
import com.elsavo.photosync.widgets.RemoteGalleryGridItemDecoration
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.text.Collator
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements RemoteContentGridSettings, which the adapter and the item decoration read through
 * this fragment, and DeleteFileListener, which the transfer client calls after each remote delete.
 * Subclasses provide initDirHistory, changeDirectory and changeToParentFolder.
 */
abstract class RemoteFileBrowserFragment @Throws(JSONException::class) constructor() : AlbumContentBaseFragment(), RemoteContentGridSettings,
    ActionBar.OnNavigationListener, AbstractPhotoSyncTransferClient.DeleteFileListener {
    /**
     * Set in initRecyclerView from the inflated layout, and null until then.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Created in initRecyclerView only once a transfer client can be built. Several methods return
     * early when it is null, and others use !! on it, so those paths assume the view was set up.
     */
    var adapter: RemoteFileRecyclerViewAdapter? = null

    /**
     * Reads the adapter back from the RecyclerView rather than from the adapter field and casts
     * it, so it is null until the adapter has been attached.
     */
    val remoteFileAdapter: RemoteFileRecyclerViewAdapter?
        get() {
            recyclerView?.adapter?.let {
                return it as RemoteFileRecyclerViewAdapter
            }
            return null
        }

    /**
     * Taken from the app-wide active configuration at construction. It holds the view mode,
     * filter, sort order and persisted path history, and most methods here do nothing when it is
     * null.
     */
    var serviceConfiguration: ServiceConfiguration? = null

    /**
     * Extra data from the loader. Only the moreToCome flag is read here, to decide whether
     * reaching the end of the list asks for another page.
     */
    var additionalInformation = JSONObject()
        protected set

    /**
     * Nothing in this class cancels these scopes. uiScope carries UI work from receivers, network
     * callbacks and worker threads onto the main thread.
     */
    protected val networkScope = CoroutineScope(Dispatchers.IO)

    protected val defaultScope = CoroutineScope(Dispatchers.Default)

    protected val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Set to true in showProgress and to false in hideProgress, both on the main thread. The touch
     * handlers ignore taps while it is true, so the entries being replaced can't be opened.
     */
    var isLoading = false

    /**
     * Refreshed from isRootDirectory each time a listing loads. The span lookup and the click
     * handler read it, so it can lag behind dirHistory between a navigation and the next load.
     */
    override var isRoot: Boolean = false

    override var isGallery: Boolean = false

    /**
     * Path from the root to the current folder. The last entry is the folder shown, and the first
     * is the root.
     */
    var history = ArrayList<RemoteFile>()

    /**
     * Snapshot of history taken on the first change after a save or restore. Null means there is
     * nothing to roll back.
     */
    protected var historyBackup: ArrayList<RemoteFile>? = null

    /**
     * Thumbnail size in dp, written by setRecyclerViewLayout.
     */
    override var imageSizeDP = 0

    /**
     * Written only by the optimumImagesize getter, together with optimumColumnsize.
     */
    private var optimumImageSize = 0

    private var optimumColumnsize = 0

    protected var remoteFileLayoutManager: GridLayoutManager? = null

    private var temporaryDownload: File? = null

    /**
     * Destination bucket returned by the local folder screen. startTransfer runs only once it is
     * set, and every download task receives it.
     */
    private var localDownloadBucket: MediaBucket? = null

    /**
     * When false, setFolderStatus hides the toolbar service icon instead of setting its drawable.
     */
    protected var showIcon = true

    /**
     * Progress record of the running download. activeTransfer is the 1-based index into
     * downloadFiles and filecount is the total. The record is sent with each downloading
     * broadcast.
     */
    private var settings: TransferSettings? = null

    private var client: AbstractPhotoSyncTransferClient? = null

    /**
     * Only one download task is kept. Each step cancels the previous task before creating the
     * next.
     */
    private var downloadAsyncTask: RemoteFileDownloadAsyncTask? = null

    /**
     * Copy of the selection taken when a download starts, so later selection changes don't alter
     * the queue.
     */
    private var downloadFiles: ArrayList<RemoteFile>? = null

    /**
     * Adapter position opened in the image viewer when the media context screen returns result
     * 7103.
     */
    var firstPosition = 0

    /**
     * Set on a failed load. Its message becomes the cause shown when loadDirectory receives a null
     * listing.
     */
    protected var loaderException: Exception? = null

    private var connectivityManager: ConnectivityManager? = null

    private var networkRequest: NetworkRequest? = null

    /**
     * Tracks whether the network callback is currently requested, so onResume doesn't request it
     * twice. onPause clears it.
     */
    private var networkCallbackRegistered = false

    private lateinit var loadingProgress: View

    private var noMediaFoundView: View? = null

    private val _refreshReceiver: BroadcastReceiver = MyReceiver()

    /**
     * Reacts only to the transfer-state-prepared state, which starts the first download task.
     * Other states carried by the same broadcast are ignored.
     */
    private inner class MyReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.extras?.let { extras ->
                    extras.getString("transfer-state")?.let {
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

    /**
     * Adapter position of the first long press in a range selection, or -1 when no range is
     * pending.
     */
    private var multiSelectionStart = -1

    /**
     * Action menu result code 110, 111 or 112, kept until the folder screen returns. startTransfer
     * then reads it to choose what to select.
     */
    protected var downloadType = 0

    private var transferPct = 0.0

    companion object {
        val TAG = "RemoteFileBrowserFragment"

        /**
         * Returns null instead of throwing when reflection fails, so callers treat null as no
         * loader or no client. An InvocationTargetException means the constructor itself threw.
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

    val selectBeforeTransferContract: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            result.resultCode
        }

    /**
     * Added to Foreground in onCreate and removed in onDestroy.
     */
    var foregroundListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
        }
    }

    private val _cancelDownloadReceiver: BroadcastReceiver = CancelDownloadReceiver()

    /**
     * cancel stops the download task and the thumbnail tasks of visible rows, then clears the
     * downloading flag and rebinds the list.
     */
    private inner class CancelDownloadReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            cancel()
        }
    }

    private val _stopDownloadReceiver: BroadcastReceiver = StopDownloadReceiver()

    private inner class StopDownloadReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This only clears the global downloading flag, and only on a stop, not on the
            // progress or file-change broadcasts of a running transfer. Unlike the cancel
            // receiver, it does not call cancel().
            if (intent?.getStringExtra("transfer-state") == "transfer-state-stop")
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

    /**
     * Either extra may be missing. A null album id or name is passed through to the send provider
     * as it is.
     */
    private inner class StartCrossTransferSendReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                startSendHUD(it.getStringExtra("targetAlbumId"), it.getStringExtra("targetAlbumName"))
            }
        }
    }

    private val _viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()

    private val _remoteErrorReceiver: BroadcastReceiver = RemoteErrorReceiver()

    /**
     * Copies the alert extras into a new bundle and shows the alert from uiScope.
     */
    private inner class RemoteErrorReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                it.extras?.let { extras ->
                    val bundle = Bundle()
                    bundle.putString("ttitle", extras.getString("ttitle"))
                    bundle.putString("tmessage", extras.getString("tmessage"))
                    bundle.putString("tpositive", extras.getString("tnegative"))
                    bundle.putInt("dialogtype", extras.getInt("dialogtype"))
                    uiScope.launch {
                        ShowRemoteErrorAlert(this@RemoteFileBrowserFragment, bundle).run()
                    }
                }
            }
        }
    }

    /**
     * Listener given to handleReAuthentication. When it is present, the re-authentication result
     * goes to it instead of being handled here.
     */
    private var _reauthListener: AbstractPhotoSyncTransferClient.ReAuthenticationListener? = null

    private var _reauthResultcode = -1

    /**
     * These launchers are assigned in onCreate. Reading one before that throws
     * UninitializedPropertyAccessException, because they are lateinit.
     */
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

    /**
     * Whether the pending delete confirmation is for the single long-pressed item rather than the
     * whole selection. It is read when the dialog returns.
     */
    private var delete_singleitem = false

    /**
     * Identifier of that single item, or empty when the delete is for the selection. A non-empty
     * value tells the cancel path to unselect the item again.
     */
    private var delete_singleitemid: String? = ""

    /**
     * Queue of files still to delete, with the file in flight at its head. Null means a
     * single-file delete, after which onFileDeleteSuccess only refreshes.
     */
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
                val filter = it.getIntExtra("remote_view_filter", 0)
                setViewFilter(filter)
            }
        }
    }

    private val _startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()

    /**
     * Handles results from the media context screen. Codes 9566, 7104 and 7105 act on
     * PhotoSyncApp.selectedRemoteFile when it is set, and on the whole selection otherwise.
     */
    val mediaContextActivityContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(result.resultCode == 9566) {
            // Looks up the fragment in the remotecontent container instead of using this, so the
            // action goes to whichever browser is on screen.
            activity?.supportFragmentManager?.findFragmentById(R.id.remotecontent)?.let {
                val fragment = it as RemoteFileBrowserFragment
                if (PhotoSyncApp.selectedRemoteFile != null) fragment.deleteObject(PhotoSyncApp.selectedRemoteFile!!) else fragment.deleteSelectedObjects()
            }
        } else if(result.resultCode == 9565) {
            // 9565 asks for confirmation first. The single-item state is stored so the dialog
            // result knows what to delete.
            result.data?.let {
                if (it.getBooleanExtra(MediaContextActivity.PARAM_SINGLEITEM, false)) {
                    delete_singleitem = true
                    delete_singleitemid = it.getStringExtra(MediaContextActivity.PARAM_SINGLEITEM_ID)

                    // The item is marked selected so that remoteSelectionCount, which
                    // deleteMessage uses for its wording, includes it.
                    PhotoSyncApp.selectedRemoteFile?.let { selected -> PhotoSyncApp.setRemoteSelected(selected, true) }
                } else {
                    delete_singleitem = false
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
            // The let block returns the Unit from markFileSynced, which is not null, so the elvis
            // branch runs only when no single file is set.
            PhotoSyncApp.selectedRemoteFile?.let {
                markFileSynced(it)
            } ?: markSelectedSynced()
        } else if(result.resultCode == 7105) {
            PhotoSyncApp.selectedRemoteFile?.let {
                markFileUnsynced(it)
            } ?: markSelectedUnsynced()
        }
    }

    /**
     * Column count last applied to the layout manager. The span lookup reads it on each call, so
     * the full-width row follows later changes.
     */
    override var gridSpanSize = 0

    /**
     * All three events only recompute the status text. That text is read from app-wide
     * connectivity flags, not from the network passed in.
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
     * Runs in the base constructor, before any subclass property initialisers, so an
     * initDirHistory override sees the subclass's own properties still unset.
     */
    init {
        serviceConfiguration = PhotoSyncApp.activeServiceConfiguration
        initDirHistory()
    }

    /**
     * Is false when the loader gave no such flag, so paging stops.
     */
    private val moreToCome: Boolean
        get() = additionalInformation.optBoolean("moreToCome", false)

    /**
     * Reload the directory listing
     */
    protected open fun reloadDirectory(appendData: Boolean) {
        // The history is persisted by loadDirectory once the listing has loaded, so a failed load
        // can still restore it.
        showProgress()
    }

    /**
     * Retrieves the current history/back-navigation directory list
     */
    var dirHistory: ArrayList<RemoteFile>
        get() = history

        /**
         * Sets the current history/back-navigation directory list. Only the first change after a
         * save or restore records a backup, so restoreDirHistory undoes every change since then,
         * not just the latest one.
         */
        set(value) {
            // For example, after a save at [root], setting [root, a] stores [root] as the backup.
            // A later setting of [root, a, b] keeps that backup, so a failed load returns to
            // [root].
            if (historyBackup == null) {
                historyBackup = history
            }
            // Replaces the list object rather than changing it, so the list kept as the backup is
            // not altered by this assignment.
            history = value
        }

    fun changeToRootFolder() {
        if (dirHistory.size > 1) {
            // Keeps only the first entry, e.g. [root, a, b] becomes [root]. The copy is needed
            // because subList is a view of the old list, which the dirHistory setter may keep as the
            // backup. With one entry or none, nothing changes and no backup is taken.
            dirHistory = ArrayList(dirHistory.subList(0, 1))
        }
    }

    /**
     * Adds the entry to the end of history, making it the current folder for the next
     * reloadDirectory.
     */
    fun appendDirHistoryEntry(f: RemoteFile) {
        if (historyBackup == null) {
            historyBackup = history
        }
        history.add(f)
    }

    /**
     * Clears the backup even when none existed, so the next change starts a new rollback point.
     * loadDirectory calls this after a failed listing.
     */
    fun restoreDirHistory() {
        if (historyBackup != null) {
            history = historyBackup as ArrayList<RemoteFile>
        }
        historyBackup = null
    }

    /**
     * Drops the backup first, making the current history the new rollback point. Each entry's JSON
     * then goes into one array, which is stored as a string in the configuration and saved.
     */
    open fun saveDirHistory() {
        historyBackup = null
        val dirHistoryArray = JSONArray()

        for (file in history) {
            dirHistoryArray.put(file.jsonRepresentation)
        }

		serviceConfiguration?.apply {
			remotePathHistory = dirHistoryArray.toString()
			save()
		}
    }

    protected fun startWebServiceCrossTransferHUD() {
        /* We may be transferring between two web services */
        stopThumbnailGeneration()
		// The activeService label lets the inner block reach the source service's title while this
		// refers to the target. Only logging happens when either service is missing.
		PhotoSyncApp.activeService?.apply activeService@{
			PhotoSyncApp.crossTargetService?.run {
				/* Start the HUD */
				Logger.getLogger(AlbumContentFragment.TAG)
					.debug(PhotoSyncApp.logInfo + "Start web service cross transfer HUD for service ${this@activeService.title}")
				val bundle = Bundle().apply {
					putString("source", this@activeService.title)
					putString("destination", title)
				}

				// Uses the empty contract, so the HUD's result is ignored.
				activity?.startHUDFor(HUDCrossTransfer::class.java, emptyResultContract, bundle)
			} ?: run {
				/* There is no valid destination target service for transfer, or no activity */
				Logger.getLogger(AlbumContentFragment.TAG)
					.debug(PhotoSyncApp.logInfo + "Cannot start web service send HUD because there is no cross transfer service")
			}
		} ?: run {
			/* There is no valid source service for transfer */
			Logger.getLogger(AlbumContentFragment.TAG)
				.debug(PhotoSyncApp.logInfo + "Cannot start web service send HUD because there is no active service")
		}
	}

    /*
     * Stores a changed view layout in the service configuration and reopens the remote content.
     */
    protected fun setViewLayout(layout: String) {
        // Only a real change is stored and applied. The same layout again, or a missing
        // configuration, does nothing. openRemoteContent reruns setRecyclerViewLayout, which picks
        // up the new mode through gridIsListLayout.
        val currentLayout = serviceConfiguration?.remoteViewMode
        val configuration = serviceConfiguration

        if (configuration != null && currentLayout != layout) {
            serviceConfiguration?.apply {
                remoteViewMode = layout
                save()
            }
            openRemoteContent()
        }
    }

    /*
     * Stores a changed file type filter in the service configuration and applies it.
     */
    protected fun setViewFilter(filter: Int) {
        // Saves a changed filter and reloads, because selectFilter ignores its argument and only
        // calls reloadDirectory.
        val currentFilter = serviceConfiguration?.filter
        val configuration = serviceConfiguration

        if (configuration != null && currentFilter != filter) {
            serviceConfiguration?.apply {
                this.filter = filter
                save()
            }
            selectFilter(filter)
        }
    }

    /*
     * Stores a changed sort order in the service configuration and applies it.
     */
    protected fun setViewOrder(order: String) {
        // Same pattern as setViewFilter: an unchanged order or a missing configuration does
        // nothing, and changeSortOrder only reloads.
        val currentOrder = serviceConfiguration?.sortFiles
        val configuration = serviceConfiguration

        if (configuration != null && currentOrder != order) {
            serviceConfiguration?.apply {
                sortFiles = order
                save()
            }
            changeSortOrder(order)
        }
    }

    /**
     * Starts the send HUD for the given target album
     */
    private fun startSendHUD(targetAlbumId: String?, targetAlbumName: String?) {
        // Does nothing without an attached activity or a send provider. The target album is stored
        // on the provider before the HUD starts, and the service extra carries the title of the
        // destination's target.
        activity?.apply fragmentActivity@{
            (PhotoSyncApp.sendProvider)?.apply {
                val intent = Intent(this@fragmentActivity, HUDSending::class.java).apply {
                    destinationServiceConfiguration?.let {
                        putExtra("service", it.service.target.title)
                    }
                }

                this.targetAlbumId = targetAlbumId
                this.targetAlbumName = targetAlbumName
                this@RemoteFileBrowserFragment.startActivity(intent)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removed again in onDestroy.
        Foreground.addListener(foregroundListener)

        // Each block registers one receiver for one action and skips it if ReceiverManager reports
        // it is already registered. onDestroy unregisters each of them.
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

        // Registered here, before the fragment is started. The Activity Result API throws an
        // IllegalStateException if registration happens once the fragment is started.
        emptyResultContract =
            registerForActivityResult(StartActivityForResult()) { _ ->
                // Do nothing...
            }

        // The fragment handed to the trial, refresh and re-authentication listeners built in the
        // callbacks below.
        val resultContinuationHost = this
        // Result 10 activates a trial for the SKU of the cross-target service. Any other code, or
        // a missing target service, does nothing.
        trialResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == 10) {
                    val service = PhotoSyncApp.crossTargetService
                    if (service != null) {
                        PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), RemoteFileBrowserTrialListener(resultContinuationHost))
                    }
                }
            }

        // Result 10 opens the store page for the SKU of the active service. A missing SKU or URL
        // does nothing, and the case where no app can handle the URL is only logged.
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

        // A missing bucket id, or the id new, builds a new bucket from the returned name with a
        // count of 0. Any other id is looked up in the media store, and the transfer starts only
        // if a bucket was found.
        localFolderSelectionContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    if (data != null) {
                        val downloadBucketName = data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME)
                        val downloadBucketId = data.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID)
                        if (downloadBucketId == null || downloadBucketId == "new")
                            localDownloadBucket = MediaBucket(downloadBucketName, downloadBucketId, 0)
                        else
                            localDownloadBucket = VisualMediaStore.getBucketWithId(downloadBucketId)
                        if (localDownloadBucket != null)
                            startTransfer()
                    }
                }
            }

        // RESULT_OK with no listener only refreshes. RESULT_OK with a listener hands the returned
        // data to it, and does nothing if there is no data. A cancel goes to the listener's
        // failure path when there is a listener; otherwise it shows an error and ends the progress
        // state.
        reAuthenticationResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    if (_reauthListener == null) {
                        refresh()
                        return@registerForActivityResult
                    }
                    val data = result.data
                    if (data != null) {
                        _reauthListener?.onReAuthenticationSuccess(data, RemoteFileBrowserRefreshListener(resultContinuationHost))
                        return@registerForActivityResult
                    }
                } else
                if (result.resultCode == Activity.RESULT_CANCELED) {
                    if (_reauthListener != null) {
                        _reauthListener?.onReAuthenticationFailure(RemoteFileBrowserReauthFailedListener(resultContinuationHost))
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

        // 100 to 104 change the selection or the sync marks and redraw, except 102, which only
        // shows a hint. 110 to 112 remember the download kind and open local folder selection. 115
        // to 117 start a cross transfer.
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

        // 10 confirms the delete: it sets the sending flag and deletes either the single item or
        // the selection, through the fragment on screen. 11 cancels: an item selected only for
        // this dialog is unselected again, and the single-item state is cleared.
        deleteMessageResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                when (result.resultCode) {
                    10 -> {
                        PhotoSyncApp.setSending(true)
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
                        if (delete_singleitemid!!.isNotEmpty())
                            PhotoSyncApp.selectedRemoteFile?.let { PhotoSyncApp.setRemoteSelected(it, false) }
                        delete_singleitem = false
                        delete_singleitemid = ""
                    }
                }
            }

        // Only result 10 acts, by opening the root folder. Any other answer leaves the rolled-back
        // history as it is.
        loadDirectoryErrorResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode != 10)
                    return@registerForActivityResult
                openRootFolder()
            }

        // Missing data or extras return early. -1 is the default and means nothing was chosen. The
        // index counts back from the most recent directory, matching the list built in
        // showFolderSelection.
        historyResultContract =
            registerForActivityResult(StartActivityForResult()) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    val data = result.data
                    val selected = data?.extras?.getInt("selected", -1) ?: return@registerForActivityResult
                    if (selected > -1) {
                        changeToHistoryEntry(selected)
                    }
                }
            }

        // Any answer to the disconnect alert cancels downloads and closes the activity with result
        // 10.
        usbCameraDisconnectedContract =
            registerForActivityResult(StartActivityForResult()) { _ ->
                val act = activity
                if (act != null) {
                    cancel()
                    act.setResult(10)
                    act.finish()
                }
            }

        // Asks for an internet-capable network over Wi-Fi or cellular. The callback stays active
        // until unregisterNetworkCallback is called in onPause or onDestroy.
        networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        val connMgr = PhotoSyncApp.application.applicationContext.getSystemService(ConnectivityManager::class.java) as ConnectivityManager
        connectivityManager = connMgr
        if (networkRequest != null && connMgr != null) {
            connMgr.requestNetwork(networkRequest!!, networkCallback)
            // onResume checks this flag before requesting the network again.
            networkCallbackRegistered = true
        }
    }

    /**
     * Runs the adapter update on a plain thread and posts the HUD end and the redraw back to the
     * main looper. The host is cast to RemoteFileBrowserActivity, so it has to be that activity.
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

    /**
     * Does nothing when no file is selected, so no HUD appears for an empty selection.
     */
    private fun markSelectedUnsynced() {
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

    /**
     * The plural is chosen by the current selection count and formatted with it, so a single item
     * has to be marked selected beforehand. Its answer is handled by deleteMessageResultContract.
     */
    protected fun deleteMessage() {
        val message = Bundle()
        message.putString("ttitle", resourceTranslation(R.string.delete_media_files))
        var s = resources.getQuantityString(R.plurals.delete_remote_media_files_message,
            PhotoSyncApp.remoteSelectionCount)
        s = String.format(s, PhotoSyncApp.remoteSelectionCount)
        message.putString("tmessage", s)
        message.putString("tpositive", resourceTranslation(R.string.yes))
        message.putString("tnegative", resourceTranslation(R.string.cancel))
        message.putInt("dialogtype", 0)

        activity?.let { it.startAlertDialogFor(deleteMessageResultContract, message) }
    }

    /**
     * Is 0 when no activity is attached.
     */
    override val screenWidthDP: Int
        get() = activity?.let { PhotoSyncApp.currentScreenWidthInDP(it) } ?: 0

    override val gridMaxSpanWidthDP: Int
        get() = PhotoSyncApp.getFloatDimen(R.dimen.album_content_list_column_width).toInt()

    /**
     * list_view always gives list mode. grid_view, or any other value, gives list mode only on a
     * gallery's root and the grid everywhere else. Without a configuration the value is false.
     */
    override val gridIsListLayout: Boolean
        get() = serviceConfiguration?.let {
            when (it.remoteViewMode) {
                "grid_view" -> isGallery && isRootDirectory()

                "list_view" -> true

                else -> isGallery && isRootDirectory()
            }
        } ?: false

    /**
     * Casts the layout manager to GridLayoutManager, and gives 0 before a layout manager is set.
     */
    override val firstVisibleItemPosition: Int
        get() = recyclerView?.layoutManager?.let { (it as GridLayoutManager).findFirstVisibleItemPosition() } ?: 0

    override val lastVisibleItemPosition: Int
        get() = recyclerView?.layoutManager?.let { (it as GridLayoutManager).findLastVisibleItemPosition() } ?: 0

    /**
     * Launched on uiScope, so it can be called from any thread. The view is looked up when the
     * coroutine runs and skipped if it is gone by then.
     */
    protected fun hideRefreshStatus() {
        uiScope.launch {
            view?.findViewById<SwipeRefreshLayout>(R.id.container)?.let {
                it.isRefreshing = false
            }
        }
    }

    /**
     * Captures the view before launching, so the spinner is set on the view that existed when it
     * was called.
     */
    protected fun showRefreshStatus() {
        view?.let {
            uiScope.launch {
                it.findViewById<SwipeRefreshLayout>(R.id.container)?.isRefreshing = true
            }
        }
    }

    /**
     * itemPosition counts back from the current folder. With history [root, a, b], 0 picks b, 1
     * picks a and 2 picks root, while 3 fails the bounds check and nothing happens.
     */
    protected fun changeToHistoryEntry(itemPosition: Int) {
        if (dirHistory.size - 1 - itemPosition >= 0) {
            val item = dirHistory.get(dirHistory.size - 1 - itemPosition)
            // Passes false for isNewDirectory, the same as going back through history.
            changeDirectory(item!!, false)
            reloadDirectory(false)
        }
    }

    /**
     * Shows the current folder's name, decrypted when a configuration is present. With an empty
     * history the title is left unchanged.
     */
    fun setBreadcrumbs() {
        activity?.let { it ->
            if (dirHistory.size - 1 >= 0) {
                val fname = dirHistory.get(dirHistory.size - 1).filename
                var decryptedFname: String? = fname
                serviceConfiguration?.let {
                    // Decrypted as a directory name. Only the name in first is used, and the flag
                    // saying whether it was encrypted is ignored.
                    decryptedFname = TBAssetEncryptorDecryptor.Companion.decryptName(
                        fname
                        , it, true).first
                }
                (it as RemoteFileBrowserActivity).getPathInfoTitle()?.text = decryptedFname
            }
        }
    }

    /**
     * isGallery is read from the arguments here, before any layout decision, because
     * gridIsListLayout and the span lookup depend on it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        arguments?.let { b ->
            this.isGallery = b.getBoolean("isGallery", false)
        }

        return inflater.inflate(R.layout.remote_file_container, container, false)
    }

    /**
     * Computes the column count and thumbnail size. It creates the GridLayoutManager on the first
     * call and only updates spanCount later, and adds the item decoration once. It does nothing
     * without a configuration or a RecyclerView.
     */
    fun setRecyclerViewLayout(gridsize: Int = 4) {
        this.serviceConfiguration ?: return
        recyclerView?.let { recyclerView0 ->
            if (!gridIsListLayout) {
                if (PhotoSyncApp.isTablet) {
                    val spacingDP = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                    val thumbnailWidthDP = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_thumbnail_size_dp).toInt()
                    // Tablet grid: as many columns as fit one thumbnail plus spacing on both
                    // sides. For example, 800dp with 8dp spacing and 120dp thumbnails gives 800 /
                    // 136 = 5 columns, and the thumbnail keeps its fixed size.
                    gridSpanSize = screenWidthDP / (spacingDP * 2 + thumbnailWidthDP)
                    imageSizeDP = thumbnailWidthDP
                } else {
                    gridSpanSize = gridsize
                    // Phone grid: gridsize columns with 1dp between neighbours, so the gridsize -
                    // 1 gaps come off the width first. For example, 360dp with 4 columns gives
                    // (360 - 3) / 4 = 89dp.
                    imageSizeDP = (screenWidthDP - (gridSpanSize - 1)) / gridSpanSize
                }
                // The layout manager is created only once. Later calls change spanCount on the
                // existing one instead of replacing it.
                if (recyclerView0.layoutManager == null) {
                    remoteFileLayoutManager = GridLayoutManager(activity, gridSpanSize).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                // Once the adapter exists, position 0 takes the full row, except
                                // on a gallery root, where it is an ordinary one-column cell. This
                                // matches the click handler, which treats position 0 as an item
                                // only there.
                                return if (adapter != null && position == 0) {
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

                // Rebinds every row so the thumbnails take the new size.
                recyclerView?.adapter?.let { adapter ->
                    if (adapter != null)  adapter.notifyItemRangeChanged(0, adapter.itemCount)
                }
            } else {
                gridSpanSize = if (PhotoSyncApp.isTablet) {
                    // Tablet list: as many columns of the maximum span width as fit, rounded down,
                    // so 1000dp with 320dp spans gives 3. Phones use a single column.
                    floor(screenWidthDP / gridMaxSpanWidthDP.toDouble()).toInt()
                } else {
                    1
                }
                if (recyclerView0.layoutManager == null) {
                    remoteFileLayoutManager = GridLayoutManager(activity, gridSpanSize).apply {
                        spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                            override fun getSpanSize(position: Int): Int {
                                return if (adapter != null && position == 0) {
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

            // Added only on the first call. Each repeated add would stack another decoration.
            if (recyclerView0.itemDecorationCount == 0) {
                recyclerView0.addItemDecoration(RemoteGalleryGridItemDecoration(this))
            }
        }
    }

    /**
     * Builds the service's loader by reflection from the class named in remotePathLoader, through
     * a constructor taking this fragment and the configuration. It returns null when there is no
     * configuration, when the class or constructor is not found, or when createObject fails. A
     * class of another type makes the final cast throw ClassCastException.
     */
    fun createLoader(cancelThumbnailDownloads: Boolean): RemoteFileLoaderAsyncTask? {
        // Stops the thumbnail tasks of visible rows before the new listing is requested.
        if (cancelThumbnailDownloads) {
            cancelAllRemoteOperations()
        }

        val cs = arrayOf<Class<*>>(RemoteFileBrowserFragment::class.java, ServiceConfiguration::class.java)
        var o: Any? = null

        serviceConfiguration?.let {
            val os = arrayOf<Any?>(this, it)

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

        return o as RemoteFileLoaderAsyncTask?
    }

    /**
     * Needs the activity, the view and a configuration. Without any of them nothing is set up and
     * the adapter stays null, which later makes refresh and redraw return early.
     */
    private fun initRecyclerView() {
        val activity = activity ?: return
        val view = view ?: return
        val serviceConfiguration = this.serviceConfiguration ?: return
        (activity as RemoteFileBrowserActivity).pathInfoTitle?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection(activity.toolbarIcon)
            }
        }
        activity.pathInfoSelector?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection(activity.toolbarIcon)
            }
        }
        // Stays hidden until loadDirectory knows whether the folder is the root.
        activity.pathInfoSelector?.visibility = View.GONE
        activity.toolbarIcon?.setOnClickListener {
            if (!isRootDirectory()) {
                showFolderSelection(activity.toolbarIcon)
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
                            // Position 0 counts as an item only on a gallery root. Taps during a
                            // load are ignored because the adapter entries are about to change.
                            if (isLoading) {
                                return@RecyclerViewTouchListener
                            }
                            // A folder is opened. A file toggles its selection, or ends a range if
                            // a long press started one.
                            adapter!!.getItem(position)?.let { file ->
                                if (file.isDirectory) {
                                    // Open the folder
                                    changeDirectory(file, true)
                                    reloadDirectory(false)
                                } else {
                                    // Select the whole range up to this point
                                    if (multiSelection) {
                                        // Ending a range with a tap: every item between the start
                                        // and this position takes the start item's state. For
                                        // example, start 3 selected and tap 7 selects 3 to 7,
                                        // while tapping 1 selects 1 to 3. Nothing happens if the
                                        // start position no longer has an item.
                                        val startSelection =
                                            adapter!!.getItem(multiSelectionStart)
                                                ?: return@RecyclerViewTouchListener
                                        // Check if to select all or none
                                        val selectAll = startSelection.isSelected()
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
                                    } else {
                                        file.toggleSelection()
                                        this.recyclerView?.adapter?.notifyItemRangeChanged(position, 1)
                                    }
                                    // Updates the subtitle counts and ends range mode, whichever
                                    // branch ran.
                                    setFolderStatus()
                                    multiSelection = false
                                    multiSelectionStart = -1
                                }
                            }
                        }
                    },
                    { view, position -> // Long click
                        if (position == 0) {
                            // Long presses ignore position 0, even on a gallery root, and ignore
                            // folders too.
                            return@RecyclerViewTouchListener
                        }
                        if (isLoading) {
                            return@RecyclerViewTouchListener
                        }
                        adapter?.getItem(position)?.let { file ->
                            if (file.isDirectory) {
                                return@RecyclerViewTouchListener
                            }
                            // The first long press toggles the item and starts range mode from it.
                            // The snackbar wording matches the state the item now has, which the
                            // range will copy.
                            if (!multiSelection) {
                                file.toggleSelection()
                                this.recyclerView?.adapter?.notifyItemChanged(position)
                                multiSelection = true
                                multiSelectionStart = position
                                this.activity?.let { activity ->
                                    val msg = if (file.isSelected()) {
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
                                val selectAll = startSelection.isSelected()
                                // A second long press closes the range the same way a tap does.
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
                    // Stamps the item with the current time and, for files only, opens the media
                    // context screen. Position 0 and taps during a load are ignored.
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
                            // uiScope runs on Dispatchers.Main, so openMediaContext starts on the
                            // UI thread.
                            uiScope.launch {
                                openMediaContext(activity, view, file, position)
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
                    // Paging: while more entries are reported and the last item is fully visible,
                    // the next page is appended. Every scroll event at the end repeats the check,
                    // so the call can repeat while the end stays visible.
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
        // The adapter is created only if a transfer client can be built. Otherwise the list stays
        // empty and refresh does nothing.
        getClient()?.let { client ->
            adapter = RemoteFileRecyclerViewAdapter(activity, serviceConfiguration, client, this,
                this as RemoteContentGridSettings
            )
            recyclerView?.adapter = adapter
            // An expired session is refreshed before the first load, and a failed refresh shows
            // the re-authentication error instead of loading.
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
            // Pull to refresh turns on the spinner and reloads the listing through refresh.
            swipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    showRefreshStatus()
                    refresh()
                }
            })
        }
    }

    /**
     * Sends one removal notice per index of the current count before new entries are set. Any
     * exception, including a null adapter or RecyclerView, is swallowed.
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
            // On a tablet, the columns are fitted as in setRecyclerViewLayout and the thumbnail
            // size is fixed. On a phone there are 4 columns with 3dp of gaps removed, so 360dp
            // gives 357 / 4 = 89dp. Both results are also stored in the private fields.
            var screenWidthDP = screenWidthDP
            return if (PhotoSyncApp.isTablet()) {
                val spacingDP = PhotoSyncApp.getFloatDimen(
                    R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                val imagesizeDP = PhotoSyncApp.getFloatDimen(
                    R.dimen.album_content_tablet_grid_thumbnail_size_dp).toInt()
                optimumColumnsize = screenWidthDP / (imagesizeDP + 2 * spacingDP)
                val columnsizeDP = screenWidthDP / optimumColumnsize
                optimumImageSize = imagesizeDP
                imagesizeDP
            } else {
                optimumColumnsize = 4
                screenWidthDP -= 3
                optimumImageSize = screenWidthDP / 4
                optimumImageSize
            }
        }

    /**
     * This instance is registered on the preparing broadcast in onViewCreated and unregistered in
     * onDestroy.
     */
    private val refreshReceiver: BroadcastReceiver = MyReceiver()

    private val usbCameraConnectionLostReceiver: BroadcastReceiver = USBCameraConnectionLostReceiver()

    private val startCrossTransferSendReceiver: BroadcastReceiver = StartCrossTransferSendReceiver()

    private val startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()

    private val viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()

    private val cancelDownloadReceiver: BroadcastReceiver = CancelDownloadReceiver()

    private val stopDownloadReceiver: BroadcastReceiver = StopDownloadReceiver()

    private val crossContinueTransferReceiver: BroadcastReceiver = CrossContinueTransferReceiver()

    private val startWebServiceCrossTransferReceiver: BroadcastReceiver = StartWebServiceCrossTransferReceiver()

    private val remoteErrorReceiver: BroadcastReceiver = RemoteErrorReceiver()

    private val setViewLayoutReceiver: BroadcastReceiver = SetViewLayoutReceiver()

    private val remoteServiceStartCrossTransferReceiver: BroadcastReceiver = RemoteServiceStartCrossTransferReceiver()

    private val setViewFilterReceiver: BroadcastReceiver = SetViewFilterReceiver()

    private val setViewOrderReceiver: BroadcastReceiver = SetViewOrderReceiver()

    /**
     * Receives a finished listing. Null means the load failed: an alert is shown and the history
     * is rolled back. Otherwise the history is committed, the entries are replaced or appended and
     * the toolbar is refreshed. An IllegalStateException, such as getString on a detached
     * fragment, is swallowed.
     */
    fun loadDirectory(remoteFiles: ArrayList<RemoteFile>?, appendData: Boolean) {
        try {
            // Open remote streams from the previous listing are closed before the contents change.
            RemoteInputStreamManager.closeAllStreams()

            // A range selection in progress refers to old positions, so it is abandoned.
            multiselectionSnackbar?.dismiss()
            multiSelectionStart = -1
            multiSelection = false

            if (remoteFiles == null) {
                hideProgress()

                var cause = getString(R.string.unknown_error)
                try {
                    cause = loaderException?.message ?: getString(R.string.unknown_error)
                } catch (npe: NullPointerException) {
                    // Retain default cause
                }
                // Read before the rollback, so the alert names the folder that failed. For
                // example, history [root, a, b] names b even though it then returns to the backup.
                val name = dirHistory[dirHistory.size - 1].decryptedFilename
                val alertMessage: String = String.format(getString(R.string.album_not_found_load_root_instead), name, cause, PhotoSyncPrefs.appName())

                val bundle = Bundle()
                bundle.putString("ttitle", resourceTranslation(R.string.error))
                bundle.putString("tmessage", alertMessage)
                bundle.putString("tpositive", resourceTranslation(R.string.yes))
                bundle.putString("tnegative", resourceTranslation(R.string.no))
                bundle.putInt("dialogtype", 2)
                // An answer of 10 opens the root folder instead, through
                // loadDirectoryErrorResultContract.
                activity?.startAlertDialogFor(loadDirectoryErrorResultContract, bundle)

                restoreDirHistory()
            } else {
                /* Persist the current dirHistory and drop the backup */
                saveDirHistory()
                isRoot = isRootDirectory()
                // Appending keeps the current selections. A fresh listing clears the app-wide
                // remote selections and replaces the entries.
                if (appendData) {
                    adapter?.appendEntries(remoteFiles, moreToCome)
                } else {
                    PhotoSyncApp.clearRemoteSelections()
                    notifyRemoveEach()
                    adapter?.setEntries(remoteFiles, moreToCome)
                }
                try {
                    // A gallery root lists albums, so the import button and the path selector are
                    // hidden there and shown inside a folder. For other services only the selector
                    // is toggled.
                    if (isGallery) {
                        if (isRootDirectory()) {
                            (activity as RemoteFileBrowserActivity?)!!.getImportButton()?.visibility = View.INVISIBLE
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.GONE
                        } else {
                            (activity as RemoteFileBrowserActivity?)!!.getImportButton()?.visibility = View.VISIBLE
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.VISIBLE
                        }
                    } else {
                        if (isRootDirectory()) {
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.GONE
                        } else {
                            (activity as RemoteFileBrowserActivity?)!!.pathInfoSelector?.visibility = View.VISIBLE
                        }
                    }
                } catch (npe: NullPointerException) {
                    Log.e(TAG, "Null pointer exception accessing the toolbar" + PhotoSyncApp.getExceptionMessage(npe, ": "))
                }
                hideProgress()

                // Runs after the entries and isRoot are set, because for galleries
                // gridIsListLayout depends on whether the folder is the root.
                setRecyclerViewLayout()
                setBreadcrumbs()
                setFolderStatus()

                // Deferred through the view's message queue rather than run at once.
                recyclerView?.post(this::setActionMenuButtons)

                // Publishes the new and total counts to app-wide state, where the action menu
                // reads them.
                adapter?.getNewCount()?.let { PhotoSyncApp.setRemoteNewCount(it) }
                adapter?.getObjectCount()?.let { PhotoSyncApp.setRemoteFileCount(it) }
            }
        } catch (ise: IllegalStateException) {
        }
    }

    /**
     * Fills decryptedFilename for each file, along with whether its name was encrypted. The parent
     * folder name is decrypted only for encrypted names, and is stored only if it also decrypted.
     * Nothing happens without a configuration.
     */
    open fun decryptNameIfNecessary(files: ArrayList<RemoteFile>) {
        val serviceConfiguration = this.serviceConfiguration ?: return
        for (remoteFile in files) {
            val decryptionResult = TBAssetEncryptorDecryptor.decryptName(remoteFile.filename, serviceConfiguration, remoteFile.isDirectory)
            remoteFile.decryptedFilename = decryptionResult.first
            remoteFile.hasEncryptedName = decryptionResult.second
            if (decryptionResult.second) {
                val parentDecryptionResult = TBAssetEncryptorDecryptor.decryptName(remoteFile.getParentFolderName(), serviceConfiguration, true)
                if (parentDecryptionResult.second) {
                    remoteFile.decryptedParentFolderName = parentDecryptionResult.first
                }
            }
        }
    }

    /**
     * Shows folder selection
     */
    fun showFolderSelection(parent: View?) {
        // Names are inserted at index 0, so the list runs from the current folder back to the
        // root: [root, a, b] becomes [b, a, root]. The chosen index then goes to
        // changeToHistoryEntry.
        val extras = Bundle()
        // Prepare directory names from history in the correct order
        val names = ArrayList<String>()
        for (dir in dirHistory) {
            names.add(0, dir.decryptedFilename)
        }
        extras.putStringArrayList("names", names)
        serviceConfiguration?.id?.let { extras.putLong("config", it) }
        // Preselects the current folder.
        extras.putInt("selected", 0)
        activity?.startTabletAwareActivity(HistorySelectionActivity::class.java, historyResultContract, extras)
    }

    /**
     * Stops the thumbnail tasks of visible rows before moving up. openRootFolder does not do this.
     */
    fun openParentFolder() {
        cancelAllRemoteOperations()
        changeToParentFolder() // Goto parent folder
        reloadDirectory(false)
    }

    fun openRootFolder() {
        changeToRootFolder() // Goto root folder
        reloadDirectory(false)
    }

    /**
     * An empty history also counts as the root.
     */
    override fun isRootDirectory(): Boolean {
        return (dirHistory.size <= 1)
    }

    /**
     * The preparing-broadcast receiver is registered only once the view exists. initRecyclerView
     * then starts the first load.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (activity != null) {

            var filter = IntentFilter("com.elsavo.photosync.preparing-broadcast")
            ReceiverManager.registerReceiver(refreshReceiver, filter)

            initRecyclerView()
            setActionMenuButtons()
            handleEmptyContent()

        }
    }

    /**
     * Stops only the thumbnail tasks of visible rows. A running download is stopped by cancel.
     */
    protected fun cancelAllRemoteOperations() {
        stopThumbnailGeneration()
    }

    private fun unregisterReceiverQuietly(receiver: BroadcastReceiver) {
        try {
            ReceiverManager.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Catch exception when receiver not registered
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Each receiver is unregistered on its own, so one failing call does not skip the others.
        try {
            Foreground.removeListener(foregroundListener)
        } catch (e: Exception) {
            // Catch exception when listener not registered
        }
        unregisterReceiverQuietly(_startWebServiceCrossTransferReceiver)
        unregisterReceiverQuietly(_remoteErrorReceiver)
        unregisterReceiverQuietly(_viewerItemChangedReceiver)
        unregisterReceiverQuietly(_usbCameraConnectionLostReceiver)
        unregisterReceiverQuietly(_startCrossTransferSendReceiver)
        unregisterReceiverQuietly(_startDeviceSearchReceiver)
        unregisterReceiverQuietly(_cancelDownloadReceiver)
        unregisterReceiverQuietly(_stopDownloadReceiver)
        unregisterReceiverQuietly(_setViewLayoutReceiver)
        unregisterReceiverQuietly(_setViewFilterReceiver)
        unregisterReceiverQuietly(_setViewOrderReceiver)
        unregisterReceiverQuietly(_crossContinueTransferReceiver)
        unregisterReceiverQuietly(_remoteServiceStartCrossTransferReceiver)
        unregisterReceiverQuietly(refreshReceiver)
        // onPause normally unregisters the callback already. Unregistering a callback that is not
        // registered throws IllegalArgumentException, which is caught here.
        if (connectivityManager != null) {
            try {
                connectivityManager?.unregisterNetworkCallback(networkCallback)
            } catch (e: Exception) {
                // Catch exception when receiver not registered
            }
        }
    }

    override fun onNavigationItemSelected(position: Int, arg1: Long): Boolean {
        if (dirHistory != null) {
            // Walks a reversed copy of dirHistory so that position 0 is the most recent directory,
            // matching the names list built in showFolderSelection. The history keeps its order.
            val reversedHistory = ArrayList(dirHistory)
            Collections.reverse(reversedHistory)
            var i = 0
            for (directory in reversedHistory) {
                // A matching entry that is not a directory is left without navigating. Returning
                // false reports the event as not handled.
                if (i == position) {
                    // Go up in history until we reach the selected directory
                    if (directory != null && directory.isDirectory) {
                        changeDirectory(directory, false)
                        reloadDirectory(false)
                    }
                    break
                }
                i++
            }
        }
        return false
    }

    /**
     * Clears the delete queue first, so onFileDeleteSuccess takes the single-file path and only
     * refreshes.
     */
    fun deleteObject(f: RemoteFile?) {
        showProgress()
        deleteSelections = null
        val deleteFile = f ?: return
        getClient()?.deleteRemoteFile(deleteFile, this)
    }

    fun deleteSelectedObjects() {
        showProgress()
        startDeleteProcess()
    }

    /**
     * Copies the app-wide selection into the queue and starts with its first file.
     * onFileDeleteSuccess removes each finished head and starts the next, so deletes run one at a
     * time. An empty or missing selection starts nothing.
     */
    protected fun startDeleteProcess() {
        val remoteSelections = PhotoSyncApp.getRemoteSelections()
        if (remoteSelections != null) {
            deleteSelections = ArrayList(remoteSelections)
            val deleteSelections = this.deleteSelections
            if (deleteSelections != null) {
                if (deleteSelections.size > 0) {
                    getClient()?.deleteRemoteFile(deleteSelections.first(), this)
                }
            }
        }
    }

    /**
     * With queue [a, b, c], success on a leaves [b, c] and deletes b, then c follows, and an empty
     * queue refreshes. Without a client the chain stops and refreshes.
     */
    override fun onFileDeleteSuccess(statusCode: Int, statusText: String) {
        val deleteSelections = this.deleteSelections ?: return refresh()
        if (deleteSelections.size > 0) {
            deleteSelections.removeAt(0)
        }
        if (deleteSelections.size > 0) {
            getClient()?.deleteRemoteFile(deleteSelections.first(), this) ?: refresh()
        } else {
            refresh()
        }
    }

    /**
     * A failure stops the chain, so the rest of the queue is not deleted. The server's status text
     * is shown and the listing is reloaded.
     */
    override fun onFileDeleteFailure(statusCode: Int, statusText: String) {
        uiScope.launch {
            hideProgress()
            val bundle = Bundle()
            bundle.putString("ttitle", resourceTranslation(R.string.warning))
            bundle.putString("tmessage", statusText)
            bundle.putString("tpositive", resourceTranslation(R.string.ok))
            bundle.putInt("dialogtype", 0)
            activity?.startAlertDialogFor(emptyResultContract, bundle)
            refresh()
        }
    }

    /**
     * The close button cancels transfers and closes the host with RESULT_CANCELED. The overflow
     * menu gets a listener bound to this fragment. The host is cast to RemoteFileBrowserActivity.
     */
    fun setActionMenuButtons() {

        val attachedActivity: Activity = activity ?: return
        val overflowMenu = (attachedActivity as RemoteFileBrowserActivity).getOverflowMenu()
        val actionButton = attachedActivity.getCloseButton()
        attachedActivity.run {
            actionButton?.setImageResource(
                PhotoSyncApp.getResourceForTheme(
                    R.drawable.toolbar_icon_close_light,
                    R.drawable.toolbar_icon_close_dark
                )
            )
            overflowMenu?.setOnClickListener(
                OverflowMenuClickListener(
                    this,
                    overflowMenu
                )
            )
            actionButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    cancel()
                    setResult(Activity.RESULT_CANCELED)
                    this@run.finish()
                }
            })
        }
    }

    /**
     * Rebinds only the visible rows: first 4 and last 15 gives 12 rows starting at 4. It is
     * launched on uiScope, so worker threads can call it.
     */
    fun redraw() {
        if (adapter == null) return
        uiScope.launch {
            setFolderStatus()
            adapter?.notifyItemRangeChanged(firstVisibleItemPosition, lastVisibleItemPosition - firstVisibleItemPosition + 1)
        }
    }

    /**
     * Both orientations recompute the layout, since the screen width has changed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (recyclerView != null) {
            when (newConfig.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> setRecyclerViewLayout()
                else -> setRecyclerViewLayout()
            }
        }
    }

    /**
     * The argument is ignored here. setViewFilter has already saved the value before this reload.
     */
    fun selectFilter(value: Int) {
        reloadDirectory(false)
    }

    fun changeSortOrder(order: String?) {
        reloadDirectory(false)
    }

    /**
     * Disables every toolbar control that could start another navigation or menu action during a
     * load. isLoading is set on the main thread, where the touch handlers read it.
     */
    fun showProgress() {
        uiScope.launch {
            isLoading = true
            val activity = activity
            if (activity != null && activity is RemoteFileBrowserActivity) {
                activity.pathInfoTitle?.isEnabled = false
                activity.pathInfoSelector?.isEnabled = false
                activity.toolbarIcon?.isEnabled = false
                activity.getOverflowMenu()?.isEnabled = false
                activity.getImportButton()?.isEnabled = false
            }
            showRefreshStatus()
        }
    }

    /**
     * Mirror of showProgress, with isLoading cleared last.
     */
    fun hideProgress() {
        uiScope.launch {
            val activity = activity
            if (activity != null && activity is RemoteFileBrowserActivity) {
                activity.pathInfoTitle?.isEnabled = true
                activity.pathInfoSelector?.isEnabled = true
                activity.toolbarIcon?.isEnabled = true
                activity.getOverflowMenu()?.isEnabled = true
                activity.getImportButton()?.isEnabled = true
            }
            hideRefreshStatus()
            isLoading = false
        }
    }

    /**
     * Interrupts the download task and stops visible thumbnail tasks. refreshAfterTransfer then
     * clears the downloading flag and rebinds the rows.
     */
    fun cancel() {
        downloadAsyncTask?.cancel(true)
        cancelAllRemoteOperations()
        refreshAfterTransfer()
    }

    /**
     * Checks device media buckets, not the remote listing: the stub shows only when there are no
     * buckets and no special buckets.
     */
    private fun handleEmptyContent() {
        val activity = activity
        if (activity != null) {
            if ((MediaBucket.count + VisualMediaStore.specialBuckets.size) == 0) {
                if (noMediaFoundView == null) {
                    // A ViewStub can be inflated only once, so later calls only toggle the
                    // visibility of the inflated view.
                    val viewStub = activity.findViewById<View>(R.id.nomedia) as ViewStub
                    noMediaFoundView = viewStub.inflate()
                } else {
                    noMediaFoundView!!.visibility = View.VISIBLE
                }
            } else {
                if (noMediaFoundView != null) {
                    noMediaFoundView!!.visibility = View.INVISIBLE
                }
            }
        }
    }

    /**
     * Does nothing before the adapter exists, and reloads only while the fragment is added to an
     * activity.
     */
    fun refresh() {
        if (adapter == null) {
            return
        }
        if (isAdded) {
            reloadDirectory(false)
        }
        if (activity != null) {
            hideRefreshStatus()
        }
    }

    /**
     * File services check the app's network flag, and other services check internet reachability.
     * The text is applied through uiScope because network callbacks do not arrive on the main
     * thread.
     */
    fun updateConnectionStatus() {
        var hasError = false
        val activity = activity
        if (activity != null && serviceConfiguration != null) {
            var statusText: String
            if (serviceConfiguration!!.service.target.isFileService()) {
                if (PhotoSyncApp.hasNetworkConnection) statusText = R.string.connection_established.resourceTranslation()
                else {
                    hasError = true
                    statusText = R.string.no_connection.resourceTranslation()
                }
            } else {
                if (PhotoSyncApp.isConnectedToInternet()) statusText = R.string.internet_connection_established.resourceTranslation()
                else {
                    hasError = true
                    statusText = R.string.no_connection.resourceTranslation()
                }
            }
            uiScope.launch {
                updateConnectionStatusText(activity, statusText, hasError)
            }
        }
    }

    /**
     * Sets the toolbar icon from a drawable named after the service icon plus the theme suffix,
     * and refreshes the connection text. The subtitle shows the album count on a gallery root, and
     * otherwise a filter-specific plural. A null adapter makes the !! throw a
     * NullPointerException, which is caught and logged.
     */
    fun setFolderStatus() {
        val activity = activity
        if (activity != null && serviceConfiguration != null) {
            try {
                (activity as AppCompatActivity).supportActionBar
                if (showIcon) {
                    (activity as RemoteFileBrowserActivity).toolbarIcon?.setImageResource(activity.resources.getIdentifier("toolbar_actionbutton_" + serviceConfiguration!!.service.target.icon + PhotoSyncApp.getThemeSuffix(), "drawable", activity.packageName))
                } else {
                    (activity as RemoteFileBrowserActivity).toolbarIcon?.visibility = View.GONE
                }
                updateConnectionStatus()

                var albumStatusString: String
                if (isGallery) {
                    if (isRootDirectory()) {
                        albumStatusString = String.format(resources.getQuantityString(R.plurals.nr_of_albums, adapter!!.itemCount), adapter!!.itemCount)
                        activity.toolbarSubTitle?.setText(albumStatusString)
                    } else {
                        // Filter values 1, 4, 2 and 8 pick the photo, video, raw and JPEG wording
                        // by itemCount. Any other value uses the all-files wording chosen by the
                        // object count.
                        if (PhotoSyncPrefs.viewFilter == 1) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_photos_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 4) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_videos_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 2) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_raw_status, adapter!!.itemCount)
                        } else if (PhotoSyncPrefs.viewFilter == 8) {
                            albumStatusString = resources.getQuantityString(R.plurals.album_jpegs_status, adapter!!.itemCount)
                        } else {
                            albumStatusString = resources.getQuantityString(R.plurals.album_all_status, adapter!!.getObjectCount())
                        }
                        // Every wording is formatted with the object count, the selected count and
                        // the new count, in that order.
                        albumStatusString = String.format(albumStatusString, adapter!!.getObjectCount(), adapter!!.getSelectedFileCount(), adapter!!.getNewCount())
                        activity.toolbarSubTitle?.setText(albumStatusString)
                    }
                } else {
                    if (PhotoSyncPrefs.viewFilter == 1) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_photos_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 4) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_videos_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 2) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_raw_status, adapter!!.itemCount)
                    } else if (PhotoSyncPrefs.viewFilter == 8) {
                        albumStatusString = resources.getQuantityString(R.plurals.album_jpegs_status, adapter!!.itemCount)
                    } else {
                        albumStatusString = resources.getQuantityString(R.plurals.album_all_status, adapter!!.getObjectCount())
                    }
                    albumStatusString = String.format(albumStatusString, adapter!!.getObjectCount(), adapter!!.getSelectedFileCount(), adapter!!.getNewCount())
                    activity.toolbarSubTitle?.setText(albumStatusString)
                }
            } catch (ex: NullPointerException) {
                if (ex.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + ex.message)
            }
        }
    }

    /**
     * The viewer position counts only files: the adapter position minus the full-width row and the
     * folders, so position 6 with 2 folders gives 3. The adapter is handed over through
     * PhotoSyncApp rather than through the intent.
     */
    fun showImageViewer(position: Int) {
        val topActivity: Activity? = PhotoSyncApp.getTopMostActivity()
        if (topActivity != null) {
            topActivity.releaseOrientation()
        }
        val activity: Activity? = activity
        if (activity != null) {
            activity.releaseOrientation()
            PhotoSyncApp.remoteFileAdapter = adapter
            val intent = Intent(activity, RemoteImageViewer::class.java)
            intent.putExtra("position", position - 1 - adapter!!.getFolderCount())
            remoteImageViewerResultContract.launch(intent)
        }
    }

    /**
     * Publishes the counts and the download flag app-wide before launching. The menu's answer
     * arrives in actionMenuResultContract.
     */
    fun showActionMenu() {
        val intent = Intent(activity, ActionMenu::class.java)
        intent.putExtra("orient", 1)
        intent.putExtra("caller", "PhotoSync")
        PhotoSyncApp.setRemoteNewCount(adapter!!.getNewCount())
        PhotoSyncApp.setRemoteFileCount(adapter!!.getObjectCount())
        PhotoSyncApp.setActionMenuDownload(true)
        actionMenuResultContract.launch(intent)
    }

    /**
     * The bundle is empty. The chosen bucket comes back in localFolderSelectionContract.
     */
    fun showLocalFolderSelection() {
        val bundle = Bundle()
        val activity: Activity? = activity
        if (activity != null) {
            activity.startTabletAwareActivity(
                LocalFolderSelectionActivity::class.java,
                localFolderSelectionContract,
                bundle
            )
        }
    }

    fun openRemoteContent() {
        setRecyclerViewLayout()
    }

    /**
     * Stops connectivity updates while paused, and onResume requests them again.
     */
    override fun onPause() {
        super.onPause()

        if (connectivityManager != null) {
            connectivityManager!!.unregisterNetworkCallback(networkCallback)
            networkCallbackRegistered = false
        }
    }

    override fun onResume() {
        // Records the host as the topmost activity, which showImageViewer and
        // CrossContinueTransferReceiver read back.
        PhotoSyncApp.setTopMostActivity(activity)
        super.onResume()

        if (networkRequest != null) {
            if (connectivityManager != null && !networkCallbackRegistered) {
                connectivityManager!!.requestNetwork(networkRequest!!, networkCallback)
                networkCallbackRegistered = true
            }
        }
    }

    /**
     * Creates the transfer client once by reflection, from the class named in transferClient,
     * through its constructor taking the configuration, and caches it. The client also becomes the
     * app-wide download client used by the download chain. Class, linkage and constructor failures
     * are only logged, the result stays null, and the next call tries again.
     */
    private fun getClient(): AbstractPhotoSyncTransferClient? {
        if (client != null) {
            return client
        } else {
            val fragment = this
            if (serviceConfiguration != null) {
                val cs = arrayOf<Class<*>>(ServiceConfiguration::class.java)
                val os = arrayOf<Any?>(serviceConfiguration!!)
                var ctor: Constructor<*>? = null
                var clazz: Class<*>? = null

                try {
                    clazz =
                        Class.forName((serviceConfiguration!!.service.getTarget() as PhotoSyncService).transferClient)
                } catch (e: ClassNotFoundException) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                } catch (e: ExceptionInInitializerError) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                } catch (e: LinkageError) {
                    if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                }

                if (clazz != null) {
                    try {
                        ctor = clazz.getConstructor(*cs)
                    } catch (e: NoSuchMethodException) {
                        if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                    } catch (e: SecurityException) {
                        if (e.message != null) Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + e.message)
                    }

                    if (ctor != null) {
                        val `object` = createObject(ctor, os)
                        client = `object` as AbstractPhotoSyncTransferClient?
                    }

                    PhotoSyncApp.setDownloadClient(client)
                }
            }
            return client
        }
    }

    /**
     * 117 selects everything and 115 selects new files, while other codes such as 116 keep the
     * current selection. The broadcast reaches the web service cross receiver registered in
     * onCreate, which opens the cross transfer HUD.
     */
    protected fun startCrossTransfer(crossTransferType: Int) {
        stopThumbnailGeneration()

        when (crossTransferType) {
            117 -> {
                adapter!!.selectAll()
            }

            115 -> {
                adapter!!.selectNew()
            }
        }

        // web service cross-transfer broadcast
        val intent = Intent(Intent.ACTION_DEFAULT)
        intent.setAction("com.elsavo.photosync.webservice-cross")
        PhotoSyncApp.getAppContext().sendBroadcast(intent)
    }

    /**
     * Cancels the thumbnail task of each visible row with a bound holder. When nothing is visible
     * both positions are -1, and no holder is found for -1.
     */
    private fun stopThumbnailGeneration() {
        if (remoteFileLayoutManager != null) {
            val firstVisiblePosition = remoteFileLayoutManager!!.findFirstVisibleItemPosition()
            val lastVisiblePosition = remoteFileLayoutManager!!.findLastVisibleItemPosition()

            for (i in firstVisiblePosition..lastVisiblePosition) {
                if (recyclerView != null) {
                    val vh: RecyclerView.ViewHolder? = recyclerView!!.findViewHolderForAdapterPosition(i)
                    if (vh != null && vh is RemoteFileRecyclerViewAdapter.ViewHolder) {
                        val task: RemoteThumbnailAsyncTask? = vh.thumbnailTask
                        if (task != null) {
                            task.cancel(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * activeTransfer starts at 1, the first file. filecount is the selection size after
     * downloadType has been applied: 111 keeps the selection, 110 calls selectNew and 112 selects
     * all. Nothing starts if the selection ends up empty, and the first task is created only in
     * prepareTransferDone.
     */
    protected fun startTransfer() {
        stopThumbnailGeneration()

        if (serviceConfiguration != null) {
            settings = TransferSettings()
            settings!!.sourceService = (serviceConfiguration!!.service.getTarget() as PhotoSyncService).title
            if (settings != null) {
                settings!!.device = serviceConfiguration!!.configurationIdentifier
            }

            if (settings != null) {
                settings!!.activeTransfer = 1
            }

            when (this.downloadType) {
                111 -> {
                    // Files are already selected
                    settings!!.filecount = PhotoSyncApp.getRemoteSelectionCount()
                }
                110 -> {
                    if (adapter != null) {
                        adapter!!.selectNew()
                    }

                    if (settings != null) {
                        settings!!.filecount = PhotoSyncApp.getRemoteSelectionCount()
                    }
                }
                112 -> {
                    if (adapter != null) {
                        adapter!!.selectAll()
                    }

                    if (settings != null) {
                        settings!!.filecount = PhotoSyncApp.getRemoteSelectionCount()
                    }
                }
            }

            // A copy, so its order stays fixed for the whole transfer and it can be indexed by
            // activeTransfer - 1.
            downloadFiles = ArrayList(PhotoSyncApp.getRemoteSelections())

            if (downloadFiles!!.size > 0) {
                // Makes the settings sent to the HUD describe the first file.
                setThumbnailPath(downloadFiles!!.get(0))

                PhotoSyncApp.setDownloading(true)
                val bundle = Bundle()
                bundle.putSerializable("settings", settings)

                val activity: Activity? = activity
                if (activity != null) {
                    activity.startHUDFor(
                        HUDDownloading::class.java,
                        emptyResultContract,
                        bundle
                    )
                }
            }
        }
    }

    /**
     * Starts the first file of the queue with the app-wide download client. Files that require
     * serial execution use cancelAndExecuteOnExecutor, and the others use execute.
     */
    protected fun prepareTransferDone() {
        if (downloadAsyncTask != null) {
            downloadAsyncTask!!.cancel(true)
        }

        if (downloadFiles != null && downloadFiles!!.size > 0) {
            val client = PhotoSyncApp.getDownloadClient()
            if (client != null) {
                if (serviceConfiguration != null) {
                    downloadAsyncTask =
                        RemoteFileDownloadAsyncTask(
                            client,
                            settings,
                            localDownloadBucket,
                            this,
                            "remoteFileDownloadTask",
                            serviceConfiguration!!
                        )

                    if (downloadFiles!!.get(0).requiresSerialExecution) {
                        if (downloadAsyncTask != null) {
                            downloadAsyncTask!!.cancelAndExecuteOnExecutor(downloadFiles!!.get(0))
                        }
                    } else {
                        if (downloadAsyncTask != null) {
                            downloadAsyncTask!!.execute(downloadFiles!!.get(0))
                        }
                    }
                }
            }
        }
    }

    /**
     * A null file clears the thumbnail path and the video flag, but leaves the previous
     * fileIdentifier in place.
     */
    protected fun setThumbnailPath(f: RemoteFile?) {
        if (f == null) {
            if (settings != null) {
                settings!!.thumbnailPath = null
            }
            if (settings != null) {
                settings!!.isVideo = false
            }
        } else {
            if (settings != null) {
                settings!!.fileIdentifier = f.getFileIdentifier()
            }
            if (settings != null) {
                settings!!.thumbnailPath = f.getRepresentation().getCustomSquareThumbnailPath().getAbsolutePath()
            }
            if (settings != null) {
                settings!!.isVideo = f.isVideo()
            }
        }
    }

    /**
     * Shows an error alert only. No next task is started, so the chain stops here.
     */
    fun handleFileDownloadFailure(
        currentTransfer: RemoteFile?,
        statusCode: Int,
        statusText: String?
    ) {
        val alertDialogBundle = Bundle()
        alertDialogBundle.putString("ttitle", R.string.error.resourceTranslation())
        alertDialogBundle.putString("tmessage", statusText)
        alertDialogBundle.putString(
            "tnegative",
            R.string.cancel.resourceTranslation()
        )
        alertDialogBundle.putInt("dialogtype", 2)
        val activity: Activity? = activity
        if (activity != null) {
            activity.startAlertDialogFor(emptyResultContract, alertDialogBundle)
        }
    }

    fun handleFileDownloadStoreFailure(currentTransfer: RemoteFile?) {
        // show alert dialog letting user know the downloaded file could not be stored
        val alertDialogBundle = Bundle()
        alertDialogBundle.putString("ttitle", R.string.error.resourceTranslation())
        alertDialogBundle.putString("tmessage", R.string.error_storing_downloaded_file.resourceTranslation())
        alertDialogBundle.putString("tnegative", R.string.cancel.resourceTranslation())
        alertDialogBundle.putInt("dialogtype", 2)
        val activity: Activity? = activity
        if (activity != null) {
            activity.startAlertDialogFor(emptyResultContract, alertDialogBundle)
        }
    }

     fun handleFileDownloadSuccess(currentTransfer: RemoteFile) {
         // A file has reported it is transferred. We should continue with the next file,
         // if there is one left

         if (currentTransfer.parent != null) {
            // Get the current index of the file in the parent folder contents list
            val index = currentTransfer.parent!!.assets.indexOf(currentTransfer)

            // If the indexOf returns last index of array, or higher, we know we are
            // downloading the last file in the folder
            if (index >= currentTransfer.parent!!.assets.size - 1) {
                // This is the last item in the folder, so we should clean up
                cleanupAfterSuccessfulTransfer(currentTransfer.parent)
            } else {
                // There are more files available in the folder, we should take the next one and start downloading it
                val nextFile = currentTransfer.parent!!.assets[index+1];

                // For example, in a folder of 5 assets, finishing index 2 starts index 3, and
                // finishing index 4 cleans up the parent instead.
                setThumbnailPath(nextFile);

                val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
                broadcastIntent.putExtra("settings", settings)
                broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
                PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

                // The previous task is cancelled before a new task takes its place in
                // downloadAsyncTask.
                downloadAsyncTask?.cancel(true)

                PhotoSyncApp.downloadClient?.let {
                    serviceConfiguration?.let {
                        downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                        if (nextFile.requiresSerialExecution) {
                            downloadAsyncTask?.cancelAndExecuteOnExecutor(nextFile)
                        } else {
                            downloadAsyncTask?.execute(nextFile)
                        }
                    }
                }
            }
        } else if (currentTransfer.assets.size > 0) {
             // The transfer is a collection of files without a parent folder
             // Download the first one
                val nextFile = currentTransfer.assets[0];

                setThumbnailPath(nextFile);

                val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
                broadcastIntent.putExtra("settings", settings)
                broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
                PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

                downloadAsyncTask?.cancel(true)

                PhotoSyncApp.downloadClient?.let {
                    serviceConfiguration?.let {
                        downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                        if (nextFile.requiresSerialExecution) {
                            downloadAsyncTask?.cancelAndExecuteOnExecutor(nextFile)
                        } else {
                            downloadAsyncTask?.execute(nextFile)
                        }
                    }
                }
        } else {
            // We just downloaded an individual file
            cleanupAfterSuccessfulTransfer(currentTransfer)
        }
    }

    /**
     * Counts one finished queue item: it clears the selection and new flags and adds to the
     * received photos or videos. It then ends the transfer when activeTransfer reaches filecount,
     * or starts the next item. With filecount 3, the first file moves activeTransfer to 2 and
     * starts downloadFiles[1], and the third sends the stop broadcast.
     */
    protected fun cleanupAfterSuccessfulTransfer(f: RemoteFile?) {
        f!!.setSelected(false)
        f.setNewAndSave(false)

        if (f.isVideo()) {
            settings!!.receivedvideos = settings!!.receivedvideos + 1
        } else {
            settings!!.receivedphotos = settings!!.receivedphotos + 1
        }

        if (settings!!.activeTransfer == settings!!.filecount) {
            val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
            broadcastIntent.putExtra("transfer-state", "transfer-state-stop")
            broadcastIntent.putExtra("settings", this.settings)
            PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

            refreshAfterTransfer()
         } else {
            val broadcastIntent = Intent("com.elsavo.photosync.downloading-broadcast")
            settings!!.activeTransfer = settings!!.activeTransfer + 1
            setThumbnailPath(downloadFiles!![settings!!.activeTransfer-1])
            broadcastIntent.putExtra("settings", this.settings)
            broadcastIntent.putExtra("transfer-state", "transfer-state-filechange")
            PhotoSyncApp.appContext.sendBroadcast(broadcastIntent)

            downloadAsyncTask?.cancel(true)

            PhotoSyncApp.downloadClient?.let {
                serviceConfiguration?.let {
                    downloadAsyncTask = RemoteFileDownloadAsyncTask(PhotoSyncApp.downloadClient!!, settings, localDownloadBucket, this@RemoteFileBrowserFragment, "remoteFileDownloadTask", serviceConfiguration!!)
                    if (downloadFiles!![settings!!.activeTransfer - 1].requiresSerialExecution) {
                        downloadAsyncTask?.cancelAndExecuteOnExecutor(downloadFiles!![settings!!.activeTransfer - 1])
                    } else {
                        downloadAsyncTask?.execute(downloadFiles!![settings!!.activeTransfer - 1])
                    }
                }
            }
        }
    }

    /**
     * Clears the downloading flag at once, then rebinds every row and updates the subtitle on the
     * main thread.
     */
    fun refreshAfterTransfer() {
         PhotoSyncApp.downloading = false

         uiScope.launch {
            adapter?.let {
                it.notifyItemRangeChanged(0, it.itemCount)
                setFolderStatus()
            }
        }
    }

    /**
     * Stores the listener for the result callback. A null intent stores it but launches nothing.
     */
    fun handleReAuthentication(listener: AbstractPhotoSyncTransferClient.ReAuthenticationListener?, intent: Intent?, resultcode: Int) {
        _reauthListener = listener
        _reauthResultcode = resultcode
        if (intent != null) {
            reAuthenticationResultContract.launch(intent)
        }
    }

    fun reauthenticationSuccess() {
        refresh()
    }

    /**
     * Shows the error with only a cancel button and ends the progress state, leaving the listing
     * as it was.
     */
    fun reauthenticationFailure() {
        val translationBundle = Bundle()
        translationBundle.putString("ttitle", resourceTranslation(R.string.error))
        translationBundle.putString("tmessage", String.format(resources.getString(R.string.error_reauthentication_failed), PhotoSyncPrefs.appName()))
        translationBundle.putString("tnegative", resourceTranslation(R.string.cancel))
        translationBundle.putInt("dialogtype", 2)

        activity?.let {
            it.startAlertDialogFor(emptyResultContract, translationBundle)
        }

        hideProgress()
    }

    fun handleOnResume() {
    }

    @Throws(JSONException::class)
    abstract fun initDirHistory()

    abstract fun changeToParentFolder()

    abstract fun changeDirectory(file: RemoteFile, isNewDirectory: Boolean)

    /**
     * With a configuration, folders sort before files. Within each kind, sortFiles picks the key,
     * and an unknown value, or no configuration, gives 0.
     */
    fun compare(f1: RemoteFile, f2: RemoteFile): Int {
        serviceConfiguration?.let {
            val ext1 = fileExtension(f1.decryptedFilename)
            val ext2 = fileExtension(f2.decryptedFilename)

            if (f1.isDirectory && f2.isDirectory) {
                if (it.sortFiles == "date_asc") {
                    // Equal dates fall back to the collated name, ascending in both date orders.
                    // So two files created at the same moment sort a.jpg before b.jpg.
                    val result = f1.creationDate.compareTo(f2.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "date_desc") {
                    val result = f2.creationDate.compareTo(f1.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "name_asc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                } else if (it.sortFiles == "name_desc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f2.decryptedFilename, f1.decryptedFilename)
                } else if (it.sortFiles == "size_asc") {
                    return f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                } else if (it.sortFiles == "size_desc") {
                    return f2.decryptedFilename.compareTo(f1.decryptedFilename, true)
                } else if (it.sortFiles == "extension_asc") {
                    // Names with the same extension compare by whole name, ignoring case.
                    // Otherwise extensions decide, so b.jpg comes before a.png in ascending order.
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext1.compareTo(ext2, true)
                    }
                } else if (it.sortFiles == "extension_desc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext2.compareTo(ext1, true)
                    }
                }
            } else if (f1.isDirectory && !f2.isDirectory) {
                return -1
            } else if (!f1.isDirectory && f2.isDirectory) {
                return 1
            } else if (!f1.isDirectory && !f2.isDirectory) {
                if (it.sortFiles == "date_asc") {
                    val result = f1.creationDate.compareTo(f2.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "date_desc") {
                    val result = f2.creationDate.compareTo(f1.creationDate)
                    return if (result == 0) {
                        Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                    } else {
                        result
                    }
                } else if (it.sortFiles == "name_asc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f1.decryptedFilename, f2.decryptedFilename)
                } else if (it.sortFiles == "name_desc") {
                    return Collator.getInstance(Locale.getDefault()).compare(f2.decryptedFilename, f1.decryptedFilename)
                    } else if (it.sortFiles == "size_asc") {
                    return when {
                        (f1.length < f2.length) -> -1
                        (f1.length == f2.length) -> 0
                        else -> 1
                    }
                    } else if (it.sortFiles == "size_desc") {
                    return when {
                        (f2.length < f1.length) -> -1
                        (f1.length == f2.length) -> 0
                        else -> 1
                    }
                    } else if (it.sortFiles == "extension_asc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext1.compareTo(ext2, true)
                    }
                    } else if (it.sortFiles == "extension_desc") {
                    return if (ext1.equals(ext2, true)) {
                        f1.decryptedFilename.compareTo(f2.decryptedFilename, true)
                    } else {
                        ext2.compareTo(ext1, true)
                    }
                }
            }
        }
        return 0
    }

    /**
     * Looks the service up by its id extra, which is 0 if missing, and an unknown id shows
     * nothing. The device scanner HUD gets the cross and receive flags along with the id.
     */
    private inner class StartDeviceSearchReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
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

    // Scrolls the list to the item shown in the viewer and records the screen rectangle of its thumbnail
    private inner class ViewerItemChangedReceiver : BroadcastReceiver() {
        /**
         * Added to the RecyclerView once. On each scroll it rereads the tracked row's thumbnail
         * rectangle, because the row may not be laid out when the broadcast arrives.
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
        var listenerAdded = false
        var position = -1
        override fun onReceive(context: Context?, intent: Intent?) {
            if (recyclerView != null) {
                if (!listenerAdded) {
                    listenerAdded = true
                    recyclerView!!.addOnScrollListener(listener)
                }
                // Adds 1 for the full-width row, so viewer item 0 is adapter position 1. The row
                // is scrolled to 20 pixels below the top, and if its view isn't laid out yet, the
                // scroll listener records the rectangle later.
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

    /**
     * A valid service with a fixed target folder starts the transfer at once. Otherwise the
     * caption screen or the remote folder browser opens, and then this activity is finished or
     * hidden. An invalid service shows trial screens when isRelease40 is set, and otherwise
     * reports itself unconfigured. Any path that leaves succeeded false, including a missing
     * target configuration, ends with the unconfigured broadcast.
     */
    private inner class CrossContinueTransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val targetService = PhotoSyncApp.getCrossTargetService()
            if (targetService != null) {
                val targetServiceConfiguration = PhotoSyncApp.getCrossTargetServiceConfiguration()
                if (targetServiceConfiguration != null) {
                    var succeeded = false
                    if (PhotoSyncPrefs.isValidService(targetService)) {
                        if (!targetServiceConfiguration.selectFolder && targetServiceConfiguration.targetFolder.isNotEmpty()) {
                            startCrossTransfer(PhotoSyncApp.remoteSelectionType)
                        } else {
                            try {
                                val captionChangeFragment: String? = targetService.captionChangeFragement
                                if (captionChangeFragment!!.isNotEmpty()) {
                                    val bundle = Bundle()
                                    bundle.putString("fragment", targetService.captionChangeFragement)
                                    bundle.putBoolean("isCrossTransfer", true)
                                    if (!targetService.isFolderBased) {
                                        // Services that are not folder based open in gallery mode,
                                        // passed as the string 1.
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
                        try {
                            // The activity is finished unless a hidden action menu exists, in
                            // which case it is only made invisible.
                            if (PhotoSyncApp.getHiddenActionMenu() == null) {
                                this@RemoteFileBrowserFragment.activity?.finish()
                            } else {
                                this@RemoteFileBrowserFragment.activity?.setVisible(false)
                            }
                        } catch (e: NullPointerException) {
                            // nothing to do here
                        }
                        succeeded = true
                    } else {
                        if (PhotoSyncPrefs.isRelease40) {
                            val sKU: String? = PhotoSyncPrefs.getSkuForService(targetService)
                            if (sKU != null) {
                                val topMostActivity: Activity? = activity
                                if (topMostActivity != null) {
                                    if (PhotoSyncPrefs.isExpiredTrial(sKU)) {
                                        // An expired trial shows the expired dialog and returns
                                        // without the unconfigured broadcast. trialExpiredContract
                                        // handles its answer.
                                        PhotoSyncPrefs.openTrialExpiredDialog(topMostActivity, sKU, trialExpiredContract, false)
                                        return
                                    } else {
                                        PhotoSyncPrefs.showTrialMessage(sKU, topMostActivity, trialResultContract, false)
                                    }
                                    succeeded = true
                                }
                            }
                        } else {
                            PhotoSyncApp.setSettingsServiceConfiguration(null as ServiceConfiguration?)
                            val broadcastIntent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                            PhotoSyncApp.getAppContext().sendBroadcast(broadcastIntent)
                            succeeded = true
                        }
                    }
                    if (succeeded) {
                        return
                    }
                }
                PhotoSyncApp.setSettingsServiceConfiguration(null as ServiceConfiguration?)
                val a_intent = Intent("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
                PhotoSyncApp.getAppContext().sendBroadcast(a_intent)
            }
        }
    }

    /**
     * Only 115 and 117 are handled, and 116 is the default when the extra is missing.
     * startCrossTransfer then selects new or all files on the main thread.
     */
    private inner class RemoteServiceStartCrossTransferReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val savedSelectionType = it.getIntExtra("SELECTION", 116)
                when (savedSelectionType) {
                    115 -> {
                        uiScope.launch {
                            startCrossTransfer(115)
                        }
                        return
                    }

                    117 -> {
                        uiScope.launch {
                            startCrossTransfer(117)
                        }
                        return
                    }
                }
            }
            // Sent when no cross transfer was started above, including a null intent or an
            // unmatched selection type.
            val a_intent = Intent("com.elsavo.photosync.webservice-cross")
            PhotoSyncApp.getAppContext().sendBroadcast(a_intent)
        }
    }

    /**
     * Shows the alert only when this browser's service title is usb_camera. Its answer cancels
     * downloads and closes the host through usbCameraDisconnectedContract.
     */
    private inner class USBCameraConnectionLostReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            serviceConfiguration?.let {
                val serviceTitle = (it.service.target as PhotoSyncService).title.lowercase()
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
