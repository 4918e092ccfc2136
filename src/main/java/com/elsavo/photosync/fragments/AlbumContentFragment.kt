/*
 * Shows the active album's media in a RecyclerView grid or list and turns app-wide broadcasts into
 * screens, dialogs, transfers and deletions. onCreate registers each BroadcastReceiver inner class
 * through ReceiverManager and assigns the result launchers; onDestroy unregisters them, so the
 * receivers live as long as the fragment object and outlive its view. Content flows through
 * AlbumContentModel: callers set keepSelections and call viewModel.loadData, and the LiveData
 * observed in onViewCreated passes each result to updateAlbumContent on the Default dispatcher.
 * Shared state lives in PhotoSyncApp, PhotoSyncPrefs and Selections, so the active album, the
 * active service and the sending or trashing flags decide which branch each handler takes.
 */
package com.elsavo.photosync.fragments

import com.bumptech.glide.Glide
import jp.wasabeef.blurry.Blurry
import com.elsavo.photosync.AnimationHelper
import android.graphics.Color
import android.graphics.Canvas
import android.graphics.Bitmap
import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.biometric.BiometricPrompt
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.transition.TransitionManager
import com.elsavo.android.Foreground
import com.elsavo.extensions.clientSideEncryptionPasscode
import com.elsavo.extensions.clientSideEncryptionStatus
import com.elsavo.extensions.getCurrentScreenOrientation
import com.elsavo.extensions.releaseOrientation
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.extensions.startHUDFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.useBiometrics
import com.elsavo.menu.CustomClickCallbackInterface
import com.elsavo.menu.CustomMenuItem
import com.elsavo.menu.CustomMenuPopup
import com.elsavo.photosync.DeleteHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.Selections
import com.elsavo.photosync.TransferSettings
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.ActionMenu
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.activities.HUDDeviceScanner
import com.elsavo.photosync.activities.HUDMediaProgress
import com.elsavo.photosync.activities.HUDReceiveInfo
import com.elsavo.photosync.activities.HUDReceiving
import com.elsavo.photosync.activities.HUDSending
import com.elsavo.photosync.activities.HUDTransferError
import com.elsavo.photosync.activities.HUDTransferQuality
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.activities.MediaContextActivity
import com.elsavo.photosync.activities.NewFeaturesActivity
import com.elsavo.photosync.activities.PasscodeActivity
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.activities.QuickStartActivity
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.camera.activities.CameraActivity
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.listeners.ActionListener
import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.listeners.PinchZoomItemTouchListener
import com.elsavo.photosync.listeners.RecyclerViewTouchListener
import com.elsavo.photosync.media.FilterSection
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.MomentsSection
import com.elsavo.photosync.models.AlbumContentModel
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.sending.ShareHelper
import com.elsavo.photosync.services.files.FilesRESTClient
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import com.elsavo.photosync.viewer.ImageViewer
import com.elsavo.photosync.widgets.AlbumContentGridItemDecoration
import com.elsavo.photosync.widgets.AlbumContentItemAnimator
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.Observable
import java.util.Observer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Implements java.util.Observer so VisualMediaStore can call update once onViewCreated registers
 * the fragment, and AlbumContentGridSettings through the grid geometry properties below. The
 * fragment passes itself to AlbumContentAdapter, AlbumContentGridItemDecoration and
 * PinchZoomItemTouchListener, which gives those objects access to it.
 */
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    companion object {
        private const val CURRENT_ANIMATION_HIDE = 2
        private const val CURRENT_ANIMATION_NONE = 0
        private const val CURRENT_ANIMATION_SHOW = 1
        /**
         * Same key that GrantWritePermissionsReceiver writes as a literal string when it asks
         * SettingsActivity to show a settings fragment.
         */
        const val EXTRA_SHOW_FRAGMENT = ":android:show_fragment"
        val TAG: String = "AlbumContentFragment"
        private val delayedWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

	/**
	 * Cache behind activeMediaBucket: null until the first read, then filled from
	 * PhotoSyncApp.activeAlbumID; later reads return this object without looking the id up again.
	 */
	internal var bucket: MediaBucket? = null

	/**
	 * Created in initRecyclerView after the layout manager is installed; null before the view
	 * exists, which is why the handlers below reach it through ?. or a null check.
	 */
	var adapter: AlbumContentAdapter? = null

    /**
     * Bound in initRecyclerView from R.id.recycler_view; stays null when no view was created, and
     * the layout methods return early on null.
     */
    protected var recyclerView: RecyclerView? = null

    private var gridItemDecoration: AlbumContentGridItemDecoration? = null

    /**
     * Range-selection hint shown on the first long press and dismissed when the next tap or long
     * press applies the range.
     */
    private var multiselectionSnackbar: Snackbar? = null

    private var isShowing = false

	/**
	 * Tile edge in dp, set by setRecyclerViewLayout in both grid branches; the list branch leaves
	 * the previous value in place.
	 */
	override var imageSizeDP: Int = 0

    /**
     * True between the long press that records multiSelectionStart and the tap or long press that
     * applies the range; both of those paths set it back to false.
     */
    protected var multiSelection = false

	/**
	 * Set by setRecyclerViewLayout: true only when the active bucket's bucketType is 4, in which
	 * case the adapter also receives the bucket's subtype.
	 */
	override var gridIsMoments: Boolean = false

    private var gonetobackground: Long = 0

    private var showNotificationAccess = true

    private var isCheckingForNotificationAccess = false

    private var notificationAccessWasNotGrantedByUser = 0

    private var showLocationAccess = true

    private var showBackgroundLocationAccess = true

    private var isCheckingForWritePermissions = false

    private var permissionRequestRequired = true

    /**
     * Gallery flag from the last remote-browser broadcast; startRemoteBrowser adds the gallery
     * extra whenever it is non-empty, and RemoteBrowserReceiver resets it to empty when the
     * broadcast carries none.
     */
    private var openRemoteGallery = ""

    /**
     * Owns the album content: loadData starts a reload and getData is the LiveData that
     * onViewCreated observes for the result.
     */
    private val viewModel: AlbumContentModel by viewModels()

    /**
     * Launcher for CaptionChangeActivity in startWebServiceTransfer; its result is ignored, so no
     * transfer step runs from here after that screen closes.
     */
    val startCaptionChangeActivityContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        }

    /**
     * Like every lateinit launcher in this class, assigned in onCreate; launching one before that
     * throws UninitializedPropertyAccessException.
     */
    lateinit var authenticationWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationCrossWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationReceiveWithServiceResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationCrossWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    lateinit var authenticationReceiveWithGooglePhotosResultContract: ActivityResultLauncher<Intent>

    lateinit var localFolderSelectionContract: ActivityResultLauncher<Intent>

    /**
     * Set to true by refresh whenever keepSelections is false at reload time.
     */
    private var changeAlbum: Boolean = false

    lateinit var firstFolderSelectionResultContract: ActivityResultLauncher<Intent>

    lateinit var transferQualityResultContract: ActivityResultLauncher<Intent>

    lateinit var trialResultContract: ActivityResultLauncher<Intent>

    lateinit var trialCrossResultContract: ActivityResultLauncher<Intent>

    lateinit var trialReceiveResultContract: ActivityResultLauncher<Intent>

    lateinit var autotransferTimerResultContract: ActivityResultLauncher<Intent>

    lateinit var openReceiveInfoResultContract: ActivityResultLauncher<Intent>

    lateinit var deleteMediaFilesResultContract: ActivityResultLauncher<Intent>

    lateinit var hudSendingResultContract: ActivityResultLauncher<Intent>

    lateinit var requestWritePermissionContract: ActivityResultLauncher<Intent>

    lateinit var changeWritePermissionResultContract: ActivityResultLauncher<Intent>

    lateinit var confirmLowQualityResultContract: ActivityResultLauncher<Intent>

    /**
     * Continues a transfer after FolderBrowserActivity, started by startWebServiceTransfer,
     * returns RESULT_OK; any other result drops the transfer.
     */
    val selectBeforeTransferContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                startWebServiceSendHUD()
            }
        }

    lateinit var startQuickstartContract: ActivityResultLauncher<Intent>

    lateinit var startNewFeaturesContract: ActivityResultLauncher<Intent>

    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>

    lateinit var adUpgradeResultContract: ActivityResultLauncher<Intent>

    /**
     * The settings screen may return PAUSE_AUTOTRANSFER_TIMER. A missing extra reads as -1 and
     * changes nothing, while any value of 0 or more pauses the timer, so 0 counts as a request
     * too; a null result intent also changes nothing.
     */
    val startSettingsContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        result.data?.getLongExtra("PAUSE_AUTOTRANSFER_TIMER", -1)?.let {
            if (it >= 0) {
                PhotoSyncApp.pauseAutotransferTimer()
            }
        }
    }

    lateinit var connectionEstablishedResultContract: ActivityResultLauncher<Intent>

    private var splitViewExpanded = false

    lateinit var enterPasscodeContract: ActivityResultLauncher<Intent>

    lateinit var exactAlarmsResultContract: ActivityResultLauncher<Intent>

    lateinit var emptyResultContract: ActivityResultLauncher<Intent>

    /**
     * Toolbar transfer button inflated by setActionMenuButtons; syncButtonClicked reads its screen
     * position to anchor the action menu.
     */
    var syncButton: ImageButton? = null

    /**
     * Guards ReceiveUnconfiguredServiceReceiver against opening a second authentication prompt;
     * set when the prompt opens and cleared by the authentication result launchers.
     */
    internal var receiveUnconfiguredActive = false

    /**
     * Same guard for SendUnconfiguredServiceReceiver; the send and receive authentication
     * launchers clear both flags on result code 11.
     */
    internal var sendUnconfiguredActive = false

    /**
     * True while a delete targets one item only; deleteMediaFilesResultContract then deletes
     * delete_singleitemid instead of the selection, and the completion and cancel paths reset both
     * fields.
     */
    var delete_singleitem = false

    /**
     * Adapter position of the last removed item, taken from removeMediaFile in
     * deleteSingleObjectCompleted; -1 once a multi-item delete starts.
     */
    var deletePositionStart = 0

    internal var deletePositionEnd = 0

    /**
     * Selection identifier of the single item to delete; empty when no single-item delete is
     * pending.
     */
    var delete_singleitemid = ""

    private val lastSKU = ""

    /**
     * Adapter position of the first long press of a range selection, or -1 when no range is open.
     */
    protected var multiSelectionStart = -1

    // the individual grant results are read but not acted upon
    val locationPermissionContract =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
            isGranted.entries.forEach {
                val isPermGranted = it.value
            }
        }

    private var localMoveBucket: MediaBucket? = null

    /**
     * Inflated from the nopermissions ViewStub the first time handleEmptyContent reports missing
     * permissions, then reused, since a ViewStub can be inflated only once.
     */
    private var noPermissionsGrantedView: View? = null

    /**
     * Same lazy inflation for the nomedia ViewStub in handleEmptyContent.
     */
    private var noMediaFoundView: View? = null

    val startSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The settings screen returned RESULT_OK; the next step depends on what the active
                // configuration still lacks.
                val connectedServiceConfiguration = PhotoSyncApp.activeServiceConfiguration
                if (connectedServiceConfiguration != null) {
                    val connectedService = PhotoSyncApp.activeService
                    if (connectedService != null) {
                        PhotoSyncApp.captions = null
                        // A stored target folder with selectFolder off leaves nothing to ask, so
                        // the send starts through the webservice-send broadcast handled by
                        // StartWebServiceSendReceiver.
                        if (!connectedServiceConfiguration.selectFolder && connectedServiceConfiguration.targetFolder.isNotEmpty()) {
                            val intent = Intent("com.elsavo.photosync.webservice-send")
                            PhotoSyncApp.appContext.sendBroadcast(intent)
                        } else if(connectedService.captionChangeFragement!!.isNotEmpty()) {
                            val args = Bundle()
                            args.putString("fragment", connectedService.captionChangeFragement)
                            args.putBoolean("isTransfer", true)
                            args.putBoolean("isStartedForResult", true)
                            args.putBoolean("sendToUnconfiguredService", true)
                            activity?.startTabletAwareActivity(
                                CaptionChangeActivity::class.java,
                                startSelectBeforeTransferContract,
                                args
                            )
                        } else {
                            // show folder browser
                            val args = Bundle()
                            args.putString("fragment", connectedService.remoteFolderBrowserFragment)
                            // Services that are not folder based open the folder browser in
                            // gallery mode, signalled by the gallery extra.
                            if (!connectedService.isFolderBased) {
                                args.putString("gallery", "1")
                            }
                            args.putBoolean("isTransfer", true)
                            args.putBoolean("isStartedForResult", true)
                            args.putBoolean("sendToUnconfiguredService", true)
                            activity?.startTabletAwareActivity(
                                FolderBrowserActivity::class.java,
                                startSelectBeforeTransferContract,
                                args
                            )
                        }
                    }
                }
            }
        }

    /**
     * RESULT_OK from the cross-transfer settings screen resumes the cross transfer by broadcast;
     * other results end it here.
     */
    val startCrossTransferSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val intent = Intent("com.elsavo.photosync.continuecrosstransfer-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(intent)
            }
        }

    /**
     * After receive settings are saved with RESULT_OK, the remote browser opens through the
     * remotebrowser-broadcast that RemoteBrowserReceiver handles, in gallery mode for services
     * that are not folder based.
     */
    val startReceivingSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val connectedService = PhotoSyncApp.activeService
                if (connectedService != null) {
                    val intent = Intent("com.elsavo.photosync.remotebrowser-broadcast")
                    if (!connectedService.isFolderBased) {
                        intent.putExtra("gallery", "1")
                    }
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                }
            }
        }

    /**
     * Result of the caption or folder screen opened for an unconfigured service; the send only
     * starts when the configuration now holds a non-empty target folder.
     */
    val startSelectBeforeTransferContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val connectedServiceConfiguration = PhotoSyncApp.activeServiceConfiguration
                if (connectedServiceConfiguration != null && connectedServiceConfiguration.targetFolder.isNotEmpty()) {
                    val intent = Intent("com.elsavo.photosync.webservice-send")
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                }
            }
        }

    /**
     * Result of the system trash or delete confirmation launched by deleteMediaObjects. Both
     * branches reset sending, the delete flags and trashingIsActive, so a later request can be
     * launched; only RESULT_OK also clears the selection and the single-item state and reloads the
     * album.
     */
    val trashMediaContract = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            if (activity != null) {
                Selections.clear()

                delete_singleitem = false
                delete_singleitemid = ""

                PhotoSyncApp.sending = false
                AppPreferences.removeDeleteFlags()

                refresh()
                PhotoSyncApp.trashingIsActive = false
            }
        } else {
            PhotoSyncApp.sending = false
            AppPreferences.removeDeleteFlags()
            PhotoSyncApp.trashingIsActive = false
        }
    }

    /**
     * Closing ActionMenu or the media context menu redraws the visible tiles, except while a
     * receive bucket is pending or when the menu returns result code 7111.
     */
    val showActionMenuContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(PhotoSyncApp.receiveBucket == null && result.resultCode != 7111){
            redraw()
        }
    }

    /**
     * Each receiver is kept in a field so the same instance registered in onCreate can be
     * unregistered in onDestroy; all of them are built when the fragment object is constructed.
     */
    private val _requestExactAlarmPermissionReceiver: BroadcastReceiver = RequestExactAlarmPermissionReceiver()

    private val _viewMediaItemReceiver: BroadcastReceiver = ViewMediaItemReceiver()

    private val _showReceivingHUDReceiver: BroadcastReceiver = ShowReceivingHUDReceiver()

    private val _openFilesConfigReceiver: BroadcastReceiver = OpenFilesConfigReceiver()

    private val _startDeviceSearchReceiver: BroadcastReceiver = StartDeviceSearchReceiver()

    private val _startUSBSearchReceiver: BroadcastReceiver = StartUSBSearchReceiver()

    private val _switchViewModeReceiver: BroadcastReceiver = SwitchViewModeReceiver()

    private val _showTransferErrorReceiver: BroadcastReceiver = ShowTransferErrorReceiver()

    private val _openReceiveInfoReceiver: BroadcastReceiver = OpenReceiveInfoReceiver()

    private val _deleteMediaReceiver: BroadcastReceiver = DeleteMediaReceiver()

    private val _browseFromComputerReceiver: BroadcastReceiver = BrowseFromComputerReceiver()

    private val _showNewFeaturesReceiver: BroadcastReceiver = ShowNewFeaturesReceiver()

    private val _localErrorReceiver: BroadcastReceiver = LocalErrorReceiver()

    private val _zoomInReceiver: BroadcastReceiver = ZoomInReceiver()

    private val _zoomOutReceiver: BroadcastReceiver = ZoomOutReceiver()

    private val _viewSquareReceiver: BroadcastReceiver = ViewSquareReceiver()

    private val _viewAspectReceiver: BroadcastReceiver = ViewAspectReceiver()

    private val _showQuickstartReceiver: BroadcastReceiver = ShowQuickstartReceiver()

    private val _cameraReceiver: BroadcastReceiver = CameraReceiver()

    private val _selectionChangedReceiver: BroadcastReceiver = SelectionChangedReceiver()

    private val _deleteQueuedMediaFilesReceiver: BroadcastReceiver = DeleteMediaFilesQueuedForDeletionReceiver()

    private val _shareContentReceiver: BroadcastReceiver = ShareContentReceiver()

    private val _configureShortcutReceiver: BroadcastReceiver = ConfigureShortcutReceiver()

    private val _showRefreshReceiver: BroadcastReceiver = ShowRefreshReceiver()

    private val _hideRefreshReceiver: BroadcastReceiver = HideRefreshReceiver()

    private val _removeMarkedForDeletion: BroadcastReceiver = RemoveMarkedForDeletionReceiver()

    private val _receiveCalledReceiver: BroadcastReceiver = ReceiveCalledReceiver()

    private val _quicktransferCalledReceiver: BroadcastReceiver = QuickTransferCalledReceiver()

    private val _viewerItemChangedReceiver: BroadcastReceiver = ViewerItemChangedReceiver()

    private val _restrictionsReceiver: BroadcastReceiver = RestrictionsReceiver()

    private val _receiveErrorsReceiver: BroadcastReceiver = ReceiveErrorsReceiver()

    private val _contentChangedReceiver: BroadcastReceiver = ContentChangedReceiver()

    private val _toggleViewOptionsReceiver: BroadcastReceiver = SetViewOptionReceiver()

    private val _setViewFilterReceiver: BroadcastReceiver = SetViewFilterReceiver()

    private val _setViewOrderReceiver: BroadcastReceiver = SetViewOrderReceiver()

    private val _setGroupByReceiver: BroadcastReceiver = SetGroupByReceiver()

    private val _openContextMenuReceiver: BroadcastReceiver = ContextMenuReceiver()

    private val _contentRefreshReceiver: BroadcastReceiver = ContentRefreshReceiver()

    private val _sendUnconfiguredServiceReceiver: BroadcastReceiver = SendUnconfiguredServiceReceiver()

    private val _startWebServiceTransferReceiver: BroadcastReceiver = StartWebServiceTransferReceiver()

    private val _connectionEstablishedReceiver: BroadcastReceiver = ConnectionEstablishedReceiver()

    private val _receiveUnconfiguredServiceReceiver: BroadcastReceiver = ReceiveUnconfiguredServiceReceiver()

    private val _crossSendUnconfiguredServiceReceiver: BroadcastReceiver = CrossSendUnconfiguredServiceReceiver()

    private val _remoteBrowserBroadcast: BroadcastReceiver = RemoteBrowserReceiver()

    private val _openWebBroadcast: BroadcastReceiver = OpenWebReceiver()

    private val _albumStatusBroadcast: BroadcastReceiver = AlbumStatusReceiver()

    private val _moveSelectedReceiver: BroadcastReceiver = MoveSelectedReceiver()

    private val _copySelectedReceiver: BroadcastReceiver = CopySelectedReceiver()

    private val _redrawReceiver: BroadcastReceiver = RedrawReceiver()

    private val _startWebServiceSendReceiver: BroadcastReceiver = StartWebServiceSendReceiver()

    private val _transferQualityChoiceReceiver: BroadcastReceiver = TransferQualityChoiceReceiver()

    private val _startAutotransferReceiver: BroadcastReceiver = StartAutotransferReceiver()

    private val _grantWritePermissions: BroadcastReceiver = GrantWritePermissionsReceiver()

    /**
     * IO-dispatcher scope for onResumeNetworkTask.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)

    /**
     * Default-dispatcher scope for the content update, selection clearing and the heavier receiver
     * handlers.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default)

    /**
     * Main-thread scope; methods called from broadcasts or background work launch their view
     * changes here.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Read by the content update after viewModel.loadData. Callers set it true when reloading the
     * same album (sort order, grouping, moments subtype, filter 0, shared items) and false on an
     * album switch or any filter other than 0.
     */
    var keepSelections = false

	/**
	 * Column count set by setRecyclerViewLayout and read by the span-size lookup at call time, so
	 * section headers always span the current count.
	 */
	override var gridSpanSize: Int = 0

    /**
     * Added in onCreate and removed in onDestroy; both callbacks are empty.
     */
    var foregroundListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
        }
    }

    private inner class BrowseFromComputerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Runs when the fragment object is constructed, before onCreate, so the active album id and
     * name are set before activeMediaBucket first resolves them.
     */
    init {
        // a pending receive bucket takes precedence and is consumed here
        if(PhotoSyncApp.receiveBucket != null) {
            PhotoSyncApp.receiveBucket?.let { receiveBucket ->
                PhotoSyncApp.receiveBucket = null
                PhotoSyncApp.activeAlbumID = receiveBucket.identifier
                PhotoSyncApp.activeAlbumName = receiveBucket.displayName
            }
        } else {
            // otherwise open the album configured for startup
            PhotoSyncPrefs.getOpenAfterStartupAlbum().let { defaultBucket ->
                PhotoSyncApp.activeAlbumID = defaultBucket.identifier
                PhotoSyncApp.activeAlbumName = defaultBucket.displayName
            }
        }
    }

	/**
	 * Resolves the bucket for PhotoSyncApp.activeAlbumID on first read; a null result, when the
	 * store has no bucket with that id, is looked up again on the next read.
	 */
	internal val activeMediaBucket: MediaBucket?
		get() {
			if (bucket == null) {
				bucket = VisualMediaStore.getBucketWithId(PhotoSyncApp.activeAlbumID)
			}
			return bucket
		}

	/**
	 * Current screen width in dp, or 0 while the fragment is detached; setRecyclerViewLayout
	 * divides it among the columns.
	 */
	override val screenWidthDP: Int
		get() {
			val activity = activity
			return if (activity != null) {
				PhotoSyncApp.currentScreenWidthInDP(activity)
			} else {
				0
			}
		}

	/**
	 * Width one list column may take on tablets; setRecyclerViewLayout divides the screen width by
	 * it to get the column count.
	 */
	override val gridMaxSpanWidthDP: Int
		get() = PhotoSyncApp.getFloatDimen(R.dimen.album_content_list_column_width).toInt()

	/**
	 * Any view option other than "grid_view", including an empty or unset one, counts as list
	 * layout.
	 */
	override val gridIsListLayout: Boolean
		get() = PhotoSyncPrefs.viewOptions != "grid_view"

	/**
	 * 0 without a recycler view or layout manager; otherwise the layout manager's answer, which is
	 * RecyclerView.NO_POSITION (-1) when nothing is laid out. The cast relies on the
	 * GridLayoutManager installed by setRecyclerViewLayout.
	 */
	override val firstVisibleItemPosition: Int
		get() {
			var position = 0
			if (recyclerView != null) {
				val layoutManager = recyclerView!!.layoutManager
				if (layoutManager != null) {
					position = (layoutManager as GridLayoutManager?)!!.findFirstVisibleItemPosition()
				}
			}
			return position
		}

	/**
	 * Counterpart of firstVisibleItemPosition; redraw and ContentChangedReceiver use the pair to
	 * rebind only the visible range.
	 */
	override val lastVisibleItemPosition: Int
		get() {
			var position = 0
			if (recyclerView != null) {
				val layoutManager = recyclerView!!.layoutManager
				if (layoutManager != null) {
					position = (layoutManager as GridLayoutManager?)!!.findLastVisibleItemPosition()
				}
			}
			return position
		}

	/**
	 * Called by VisualMediaStore after onViewCreated registers the fragment; refresh moves its
	 * work onto uiScope, so the caller's thread does not matter.
	 */
	@Deprecated("Deprecated in Java")
	override fun update(o: Observable?, arg: Any?) {
		Logger.getLogger(TAG).debug("media store observer update called")
		refresh()
	}

	/**
	 * Opens RemoteFileBrowserActivity for the active service. A service titled filesservice (in
	 * any case) whose configuration has no PREF_KEY_FILES_REMOTE_PATH first gets a folder prompt,
	 * and firstFolderSelectionResultContract opens the browser after that prompt whatever its
	 * result. Reached from RemoteBrowserReceiver and after a correct passcode; with no active
	 * service nothing happens.
	 */
	internal fun startRemoteBrowser() {
		val service = PhotoSyncApp.activeService
		if (service != null) {
			if (service.title.lowercase() == "filesservice"
					&& PhotoSyncPrefs.getStringPreference(PhotoSyncApp.activeServiceConfiguration, "PREF_KEY_FILES_REMOTE_PATH", "").isEmpty()) {
				val messageBundle = Bundle()
				messageBundle.putString("ttitle", resourceTranslation(R.string.select_folder))
				messageBundle.putString("tmessage", resourceTranslation(R.string.select_folder_files_details))
				messageBundle.putString("tpositive", resourceTranslation(R.string.ok))
				messageBundle.putInt("dialogtype", 0)
				if (activity != null) {
					activity!!.startAlertDialogFor(this.firstFolderSelectionResultContract, messageBundle)
				}
			} else {
				val remoteBrowser = Intent(activity, RemoteFileBrowserActivity::class.java)
				// Set by RemoteBrowserReceiver from the broadcast that led here.
				if (openRemoteGallery.isNotEmpty()) {
					remoteBrowser.putExtra("gallery", "1")
				}
				startActivity(remoteBrowser)
			}
		}
	}

	/**
	 * Starts a send to PhotoSyncApp.activeService. A filesservice without a configuration gets a
	 * new default one; with still no configuration the unconfigured-service flow starts by
	 * broadcast; otherwise the send either goes straight to startWebServiceSendHUD or first opens
	 * a caption or folder screen.
	 */
	protected fun startWebServiceTransfer() {
		// Captions from an earlier transfer must not carry into this one.
		PhotoSyncApp.captions = null

		var service = PhotoSyncApp.activeService
		if (service != null) {
			// first check if a config exists
			if (service.title.lowercase() == "filesservice" && PhotoSyncApp.activeServiceConfiguration == null) {
				// create a new config
				val configuration = ServiceConfiguration(
					0, -1, true, true,
					-1, true, true, false, true,
					"%DP/%FP",
					"",
					false, true, false,
					"%1\$s.%2\$s", 0, 0, "", 0, "",
					"", "", false, "name_asc",
					"", "", "", "", "",
					resourceTranslation(R.string.filesservice) + " " + (service.configurationCount + 1),
					service.configurationCount + 1, "", 0,
					"", "", "",
					"UTF-8"
				)

				// The new configuration is named from the translated service label and the next
				// count, so with 2 existing configurations it is number 3. It is saved, added to
				// the service and the service saved, so the entry persists with its owner before
				// it becomes the active configuration.
				configuration.save()
				service.configurations.add(configuration)
				service.save()
				PhotoSyncApp.activeServiceConfiguration = configuration
			}
		}

		// No configuration exists or could be made: clear the settings target and let
		// SendUnconfiguredServiceReceiver start the authentication and setup flow.
		if (PhotoSyncApp.activeServiceConfiguration == null) {
			PhotoSyncApp.settingsServiceConfiguration = null

			val intent = Intent("com.elsavo.photosync.sendunconfiguredservice-broadcast")
			PhotoSyncApp.appContext.sendBroadcast(intent);
		} else {
			val serviceConfig = PhotoSyncApp.activeServiceConfiguration
			if (serviceConfig != null) {
				// The service is taken from the configuration's owner, replacing the activeService
				// value read above.
				service = serviceConfig.service.target as PhotoSyncService

				var needsConfiguration = false
				// For filesservice the destination is probed with FilesRESTClient; an unwritable
				// folder sends the flow to the folder screen even when a target is stored.
				if (service.title.lowercase() == "filesservice") {
					val filesRESTClient = FilesRESTClient(serviceConfig)
					needsConfiguration = !filesRESTClient.isDestinationFolderWritable()
				}


				// A direct send needs all three: no per-transfer folder choice, a stored target
				// folder and, for filesservice, a writable one.
				if (!serviceConfig.selectFolder && serviceConfig.targetFolder.length != 0 && !needsConfiguration) {
					// now check if we need to start the premium restriction options choice screen
					startWebServiceSendHUD()
				} else { // destination folder and/or quality needs configuration
					try {

						// A null caption class name or a missing activity means neither screen
						// opens and the transfer stops here.
						val changeFragmentClassName = service.captionChangeFragement
						if (changeFragmentClassName != null && activity != null) {
							if (changeFragmentClassName.isNotEmpty()) { // this service has a separate screen to set meta data
								// start this screen before the transfer
								val bundle = Bundle()
								bundle.putString("fragment", changeFragmentClassName)
								bundle.putBoolean("isTransfer", true)

								// Screens start from PhotoSyncApp.topMostActivity, the activity
								// onResume records, rather than this fragment's own activity.
								val currentActivity = PhotoSyncApp.topMostActivity
								if (currentActivity != null) {
									currentActivity.startTabletAwareActivity(
											CaptionChangeActivity::class.java, this.startCaptionChangeActivityContract, bundle
									)
								}
							} else { // all other services
								// open a screen to select the destination folder
								val bundle = Bundle()
								bundle.putString("fragment", service.remoteFolderBrowserFragment)
								bundle.putBoolean("isTransfer", true)
								bundle.putBoolean("isStartedForResult", true) // this will let the activity know we need to return a result
								if (!service.isFolderBased) {
									bundle.putString("gallery", "1")
								}

								val currentActivity = PhotoSyncApp.topMostActivity
								if (currentActivity != null) {
									currentActivity.startTabletAwareActivity(
											FolderBrowserActivity::class.java,
											this.selectBeforeTransferContract,
											bundle
									)
								}
							}
						}
					} catch (e: NullPointerException) {
						// A NullPointerException while opening either screen is logged and the
						// transfer is dropped.
						Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Error opening select before transfer window: "))
					}
				}
			}
		}
	}

	/**
	 * Opens the sending HUD, switching the active service first when a title is passed. Outside
	 * isRelease40, a service for which forceProRestrictions holds detours through the quality HUD:
	 * TransferQualityChoiceReceiver opens it, result code 10 calls lowQualityChosen, and its
	 * confirmation reaches startWebServiceSendProcessAfterProCheck.
	 */
	protected fun startWebServiceSendHUD(serviceTitle: String? = null) {
		if (serviceTitle != null) {
			// When serviceWithName finds nothing, activeService becomes null and neither path
			// below opens the HUD.
			PhotoSyncApp.activeService = AppPreferences.serviceWithName(serviceTitle)
		}

		if (PhotoSyncPrefs.isRelease40) {
			startWebServiceSendProcessAfterProCheck()
		} else {
			val activeService = PhotoSyncApp.activeService
			if (activeService != null) {
				if (PhotoSyncPrefs.forceProRestrictions(activeService)) {
					val intent = Intent("com.elsavo.photosync.transferqualitychoice-send")
					PhotoSyncApp.appContext.sendBroadcast(intent)
				} else {
					startWebServiceSendProcessAfterProCheck()
				}
			}
		}
	}

	/**
	 * The low-quality confirmation is asked only until pref_key_quality_settings_confirmation is
	 * stored; confirmLowQualityResultContract stores it on result code 10 or 11, and only 10 goes
	 * on to send.
	 */
	protected fun lowQualityChosen() {
		if (!PhotoSyncPrefs.getBoolPreference("pref_key_quality_settings_confirmation", false)) {
			val messageBundle = Bundle()
			messageBundle.putString("ttitle", resourceTranslation(R.string.confirm_transfer_quality))
			messageBundle.putString("tmessage", resourceTranslation(R.string.confirm_transfer_quality_desc))
			messageBundle.putString("tpositive", resourceTranslation(R.string.yes))
			messageBundle.putString("tnegative", resourceTranslation(R.string.no))
			messageBundle.putInt("dialogtype", 0)

			if (activity != null) {
				activity!!.startAlertDialogFor(confirmLowQualityResultContract, messageBundle)
			}
		} else {
			startWebServiceSendProcessAfterProCheck()
		}
	}

	/**
	 * Final step of every send path in this class: opens HUDSending for the active service,
	 * discarding its result through emptyResultContract.
	 */
	protected fun startWebServiceSendProcessAfterProCheck() {
		val service = PhotoSyncApp.activeService
		if (service != null) {
			Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "Start web service send HUD for service " + service.title)

			val hudBundle = Bundle()
			hudBundle.putString("service", service.title)
			if (activity != null) {
				activity!!.startHUDFor(HUDSending::class.java, emptyResultContract, hudBundle)
			}
		}
	}

    private var actionmode_album_status:String="none"

    private var PARAM_ALBUMID: String? = "ALBUMID"

    private var _mBucket_id: String? = null

    /**
     * Writes the option only when it changes and then re-lays out the grid without reloading data.
     */
    protected fun setViewOption(option: String) {
        if (PhotoSyncPrefs.getViewOptions() != option) {
            PhotoSyncPrefs.setStringPreference("pref_key_view_options", option)
            openContent()
        }
    }

    /**
     * Stores a changed filter and reloads; selectFilter decides whether selections survive.
     */
    protected fun setViewFilter(filter: Int) {
        if (PhotoSyncPrefs.getViewFilter() != filter) {
            PhotoSyncPrefs.setIntPreference("pref_key_view_filter", filter)
            selectFilter(filter)
        }
    }

    /**
     * Stores a changed sort order; selectOrder reloads with selections kept.
     */
    protected fun setViewOrder(order: Int) {
        if (PhotoSyncPrefs.getSortOrder() != order) {
            PhotoSyncPrefs.setIntPreference("pref_key_sort_order_value", order)
            selectOrder(order)
        }
    }

    /**
     * Stores a changed grouping and lets selectGroupBy map it to a moments subtype and rescan.
     */
    protected fun setGroupBy(groupBy: Int) {
        if (PhotoSyncPrefs.getGroupBy() != groupBy) {
            PhotoSyncPrefs.setIntPreference("pref_key_moments_view", groupBy)
            selectGroupBy(groupBy)
        }
    }

    /**
     * Fills a named template and opens the receive-info HUD. Forced web sharing is switched on
     * first and only switched off again when openReceiveInfoResultContract receives result code
     * 11. The ios service gets a device address block; every other service gets the
     * receive_from_computer template with a single $address.
     */
    fun openHUDReceiveInfo(service: PhotoSyncService) {
        PhotoSyncApp.setForceWebsharing(true)
        val bundle = Bundle()
        val templateName: String

        if (service.title.lowercase() == "ios") {
            bundle.putString("ttitle", R.string.receive_from_ios.resourceTranslation())
            templateName = "receive_from_ios"
        } else {
            bundle.putString("ttitle", R.string.receive_from_computer.resourceTranslation())
            templateName = "receive_from_computer"
        }

        var message = PhotoSyncApp.getTemplateWithName(templateName)
        // Every template gets the theme CSS through the $css placeholder.
        message = message.replace("\$css", PhotoSyncApp.getThemeCSS(), ignoreCase = false)

        if (templateName == "receive_from_ios") {
            var ioss = ""
            // On Wi-Fi the address block fills $ipaddress and $port, so port 8080 makes $port read
            // 8080, and a missing address leaves $ipaddress empty. Off Wi-Fi a separate template
            // shows the no_wifi text in place of the address.
            if (PhotoSyncApp.isWifi()) {
                var addresstext = PhotoSyncApp.getTemplateWithName("device_address_wifi")
                val currentIpAddress = PhotoSyncApp.getCurrentIpAddress()
                if (currentIpAddress != null) addresstext =
                    addresstext.replace("\$ipaddress", currentIpAddress, ignoreCase = false)
                else addresstext = addresstext.replace("\$ipaddress", "", ignoreCase = false)

                addresstext = addresstext.replace("\$port", PhotoSyncPrefs.getWebServerPort().toString(), ignoreCase = false)

                ioss = ioss + addresstext
            } else {
                var addresstext = PhotoSyncApp.getTemplateWithName("device_address_no_wifi")
                addresstext = addresstext.replace("\$ipaddress", resources.getString(R.string.no_wifi), ignoreCase = false)
                ioss = ioss + addresstext
            }

            message = message.replace("\$deviceaddress",ioss, ignoreCase = false)
        } else {
            if (PhotoSyncApp.isWifi()) {
                message = message.replace("\$address", String.format("http://%1\$s:%2\$d", PhotoSyncApp.getCurrentIpAddress(), PhotoSyncPrefs.getWebServerPort()), ignoreCase = false)
            } else {
                val no_wifi_text = resources.getString(R.string.no_wifi)
                message = message.replace("\$address",no_wifi_text, ignoreCase = false)
            }
        }
        bundle.putString("tmessage", message)
        activity?.let { it.startHUDFor(HUDReceiveInfo::class.java, openReceiveInfoResultContract, bundle) }

    }

    /**
     * Opens ImageViewer for one item. Orientation is released first so the viewer may rotate; the
     * launch passes a bundle with the bucket id and the item's selection identifier and discards
     * the result.
     */
    private fun viewItem(bucket_id: String?, itemId: String) {
        activity?.releaseOrientation()
        val intent = Intent(activity, ImageViewer::class.java)
        intent.putExtra("bucket", PhotoSyncApp.getActiveAlbumID())
        try {
            intent.putExtra("selected", id.toLong())
        } catch (ex: NumberFormatException) {
            intent.putExtra("selected", id)
        }
        val bundle = Bundle()
        bundle.putString("bucket", bucket_id)
        bundle.putString("selected", itemId)
        activity?.startActivityFor(ImageViewer::class.java, emptyResultContract, bundle)
    }

    /**
     * Puts the hint text into the multiselection info bar and plays its animation; nothing happens
     * without a view.
     */
    protected fun selectRange(rangeText: String?) {
        if(view != null) {
            if (view?.findViewById<TextView>(R.id.multiselectiontext) != null) view?.findViewById<TextView>(R.id.multiselectiontext)?.text = rangeText
            multiSelectionAnimation()
        }
    }

    /**
     * Makes the info bar visible, attaches the multiselection animation with fillAfter so its last
     * frame stays, then sets the bar to INVISIBLE.
     */
    fun multiSelectionAnimation() {
        if(view != null) {
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.visibility = View.VISIBLE
            val anim = AnimationUtils.loadAnimation(view?.context, R.anim.multiselection)
            anim?.interpolator = AccelerateDecelerateInterpolator()
            anim?.fillAfter = true
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.animation = anim
            if (view?.findViewById<LinearLayout>(R.id.multiselectioninfo) != null) view?.findViewById<LinearLayout>(R.id.multiselectioninfo)?.visibility = View.INVISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val rootView: View
        rootView = inflater.inflate(R.layout.album_content, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Mirrors the registration in onViewCreated, so the media store keeps no destroyed fragment.
        VisualMediaStore.removeObserver(this)
    }

    /**
     * Unregisters every receiver that onCreate registered, matching their fragment-wide lifetime
     * rather than the view's. IllegalArgumentException and NullPointerException are caught once
     * around the whole list and logged.
     */
    override fun onDestroy() {
        super.onDestroy()
        Foreground.removeListener(foregroundListener)
        try {
            ReceiverManager.unregisterReceiver(_selectionChangedReceiver)
            ReceiverManager.unregisterReceiver(_cameraReceiver)
            ReceiverManager.unregisterReceiver(_deleteQueuedMediaFilesReceiver)
            ReceiverManager.unregisterReceiver(_shareContentReceiver)
            ReceiverManager.unregisterReceiver(_configureShortcutReceiver)
            ReceiverManager.unregisterReceiver(_showRefreshReceiver)
            ReceiverManager.unregisterReceiver(_hideRefreshReceiver)
            ReceiverManager.unregisterReceiver(_showNewFeaturesReceiver)
            ReceiverManager.unregisterReceiver(_localErrorReceiver)
            ReceiverManager.unregisterReceiver(_browseFromComputerReceiver)
            ReceiverManager.unregisterReceiver(_deleteMediaReceiver)
            ReceiverManager.unregisterReceiver(_openReceiveInfoReceiver)
            ReceiverManager.unregisterReceiver(_showTransferErrorReceiver)
            ReceiverManager.unregisterReceiver(_viewMediaItemReceiver)
            ReceiverManager.unregisterReceiver(_showReceivingHUDReceiver)
            ReceiverManager.unregisterReceiver(_openFilesConfigReceiver)
            ReceiverManager.unregisterReceiver(_switchViewModeReceiver)
            ReceiverManager.unregisterReceiver(_startDeviceSearchReceiver)
            ReceiverManager.unregisterReceiver(_startUSBSearchReceiver)
            ReceiverManager.unregisterReceiver(_requestExactAlarmPermissionReceiver)
            ReceiverManager.unregisterReceiver(_showQuickstartReceiver)
            ReceiverManager.unregisterReceiver(_zoomInReceiver)
            ReceiverManager.unregisterReceiver(_zoomOutReceiver)
            ReceiverManager.unregisterReceiver(_viewSquareReceiver)
            ReceiverManager.unregisterReceiver(_viewAspectReceiver)
            ReceiverManager.unregisterReceiver(_removeMarkedForDeletion)
            ReceiverManager.unregisterReceiver(_receiveCalledReceiver)
            ReceiverManager.unregisterReceiver(_quicktransferCalledReceiver)
            ReceiverManager.unregisterReceiver(_viewerItemChangedReceiver)
            ReceiverManager.unregisterReceiver(_restrictionsReceiver)
            ReceiverManager.unregisterReceiver(_receiveErrorsReceiver)
            ReceiverManager.unregisterReceiver(_openContextMenuReceiver)
            ReceiverManager.unregisterReceiver(_toggleViewOptionsReceiver)
            ReceiverManager.unregisterReceiver(_setViewFilterReceiver)
            ReceiverManager.unregisterReceiver(_setViewOrderReceiver)
            ReceiverManager.unregisterReceiver(_setGroupByReceiver)
            ReceiverManager.unregisterReceiver(_contentRefreshReceiver)
            ReceiverManager.unregisterReceiver(_contentChangedReceiver)
            ReceiverManager.unregisterReceiver(_sendUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_startWebServiceTransferReceiver)
            ReceiverManager.unregisterReceiver(_connectionEstablishedReceiver)
            ReceiverManager.unregisterReceiver(_receiveUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_crossSendUnconfiguredServiceReceiver)
            ReceiverManager.unregisterReceiver(_remoteBrowserBroadcast)
            ReceiverManager.unregisterReceiver(_openWebBroadcast)
            ReceiverManager.unregisterReceiver(_albumStatusBroadcast)
            ReceiverManager.unregisterReceiver(_moveSelectedReceiver)
            ReceiverManager.unregisterReceiver(_copySelectedReceiver)
            ReceiverManager.unregisterReceiver(_redrawReceiver)
            ReceiverManager.unregisterReceiver(_startWebServiceSendReceiver)
            ReceiverManager.unregisterReceiver(_transferQualityChoiceReceiver)
            ReceiverManager.unregisterReceiver(_startAutotransferReceiver)
            ReceiverManager.unregisterReceiver(_grantWritePermissions)
        } catch (iae: IllegalArgumentException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(iae, ": "))
        } catch (ne: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "onDestroy" + PhotoSyncApp.getExceptionMessage(ne, ": "))
        }
    }

    /**
     * Receivers are registered only while an activity is attached, each behind an
     * isReceiverRegistered check so another onCreate on the same instance does not register it
     * twice. The result launchers below are assigned regardless, since registerForActivityResult
     * throws once the fragment has moved past creation.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (activity != null) {
            Foreground.addListener(foregroundListener)

            // Global broadcast receiver
            var intentFilter = IntentFilter("com.elsavo.photosync.deletequeuedmediafiles-broadcast")
            // The action strings are app-internal; each sender must use exactly the same text for
            // its receiver to fire.
            if (!ReceiverManager.isReceiverRegistered(_deleteQueuedMediaFilesReceiver)) {
                ReceiverManager.registerReceiver(_deleteQueuedMediaFilesReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.selectionchanged-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_selectionChangedReceiver)) {
                ReceiverManager.registerReceiver(_selectionChangedReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.opencamera-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_cameraReceiver)) {
                ReceiverManager.registerReceiver(_cameraReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.sharecontent-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_shareContentReceiver)) {
                ReceiverManager.registerReceiver(_shareContentReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.configureshortcut-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_configureShortcutReceiver)) {
                ReceiverManager.registerReceiver(_configureShortcutReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.showlibraryrefresh-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_showRefreshReceiver)) {
                ReceiverManager.registerReceiver(_showRefreshReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.hidelibraryrefresh-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_hideRefreshReceiver)) {
                ReceiverManager.registerReceiver(_hideRefreshReceiver, intentFilter)
            }

            // Global delete media broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.deletemedia-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_deleteMediaReceiver)) {
                ReceiverManager.registerReceiver(_deleteMediaReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.openreceiveinfo-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_openReceiveInfoReceiver)) {
                ReceiverManager.registerReceiver(_openReceiveInfoReceiver, intentFilter)
            }

            // Global transfer error broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.showtransfererror-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_showTransferErrorReceiver)) {
                ReceiverManager.registerReceiver(_showTransferErrorReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.viewmediaitem-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_viewMediaItemReceiver)) {
                ReceiverManager.registerReceiver(_viewMediaItemReceiver, intentFilter)
            }

            // Global show receiving HUD broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.receivingshow-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_showReceivingHUDReceiver)) {
                ReceiverManager.registerReceiver(_showReceivingHUDReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.openfilesconfig-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_openFilesConfigReceiver)) {
                ReceiverManager.registerReceiver(_openFilesConfigReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.viewmodechange-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_switchViewModeReceiver)) {
                ReceiverManager.registerReceiver(_switchViewModeReceiver, intentFilter)
            }

            // Global broadcast receiver for start device search
            intentFilter = IntentFilter("com.elsavo.photosync.startdevicesearch-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startDeviceSearchReceiver)) {
                ReceiverManager.registerReceiver(_startDeviceSearchReceiver, intentFilter)
            }

            // Global broadcast receiver for USB device search
            intentFilter = IntentFilter("com.elsavo.photosync.startusbsearch-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startUSBSearchReceiver)) {
                ReceiverManager.registerReceiver(_startUSBSearchReceiver, intentFilter)
            }

            // Global broadcast receiver for browse from computer
            intentFilter = IntentFilter("com.elsavo.photosync.browsefromcomputer-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_browseFromComputerReceiver)) {
                ReceiverManager.registerReceiver(_browseFromComputerReceiver, intentFilter)
            }

            // Global broadcast receiver for exact alarm permission
            intentFilter = IntentFilter("com.elsavo.photosync.requestexactalarmpermission-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_requestExactAlarmPermissionReceiver)) {
                ReceiverManager.registerReceiver(_requestExactAlarmPermissionReceiver, intentFilter)
            }

            // Global broadcast receiver for local error
            intentFilter = IntentFilter("com.elsavo.photosync.localerror-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_localErrorReceiver)) {
                ReceiverManager.registerReceiver(_localErrorReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.show-new-features")
            if (!ReceiverManager.isReceiverRegistered(_showNewFeaturesReceiver)) {
                ReceiverManager.registerReceiver(_showNewFeaturesReceiver, intentFilter)
            }

            // Global zoom in broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.zoomin-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_zoomInReceiver)) {
                ReceiverManager.registerReceiver(_zoomInReceiver, intentFilter)
            }

            // Global zoom out broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.zoomout-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_zoomOutReceiver)) {
                ReceiverManager.registerReceiver(_zoomOutReceiver, intentFilter)
            }

            // Global view square broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.viewsquare-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_viewSquareReceiver)) {
                ReceiverManager.registerReceiver(_viewSquareReceiver, intentFilter)
            }

            // Global view aspect broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.viewaspect-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_viewAspectReceiver)) {
                ReceiverManager.registerReceiver(_viewAspectReceiver, intentFilter)
            }

            // Global broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.show-quickstart")
            if (!ReceiverManager.isReceiverRegistered(_showQuickstartReceiver)) {
                ReceiverManager.registerReceiver(_showQuickstartReceiver, intentFilter)
            }

            // Remove marked for deletion
            intentFilter = IntentFilter("com.elsavo.photosync.removemarkedfordeletion")
            if (!ReceiverManager.isReceiverRegistered(_removeMarkedForDeletion)) {
                ReceiverManager.registerReceiver(_removeMarkedForDeletion, intentFilter)
            }

            // Receive called
            intentFilter = IntentFilter("com.elsavo.photosync.receivecalled-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_receiveCalledReceiver)) {
                ReceiverManager.registerReceiver(_receiveCalledReceiver, intentFilter)
            }

            // Quick transfer called
            intentFilter = IntentFilter("com.elsavo.photosync.quicktransfercalled-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_quicktransferCalledReceiver)) {
                ReceiverManager.registerReceiver(_quicktransferCalledReceiver, intentFilter)
            }

            // Global viewer item changed receiver
            intentFilter = IntentFilter("com.elsavo.photosync.vieweritemchanged-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_viewerItemChangedReceiver)) {
                ReceiverManager.registerReceiver(_viewerItemChangedReceiver, intentFilter)
            }

            // Global restrictions changed receiver
            intentFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)
            // A platform action rather than an app string; RestrictionsReceiver handles it on the
            // Default dispatcher.
            if (!ReceiverManager.isReceiverRegistered(_restrictionsReceiver)) {
                ReceiverManager.registerReceiver(_restrictionsReceiver, intentFilter)
            }

            // Global receive errors receiver
            intentFilter = IntentFilter("com.elsavo.photosync.receiveerrors-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_receiveErrorsReceiver)) {
                ReceiverManager.registerReceiver(_receiveErrorsReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.opencontentcontextmneu-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_openContextMenuReceiver)) {
                ReceiverManager.registerReceiver(_openContextMenuReceiver, intentFilter)
            }

            // Toggle view options
            intentFilter = IntentFilter("com.elsavo.photosync.setviewoption-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_toggleViewOptionsReceiver)) {
                ReceiverManager.registerReceiver(_toggleViewOptionsReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.setviewfilter-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setViewFilterReceiver)) {
                ReceiverManager.registerReceiver(_setViewFilterReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.setvieworder-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setViewOrderReceiver)) {
                ReceiverManager.registerReceiver(_setViewOrderReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.setgroupby-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_setGroupByReceiver)) {
                ReceiverManager.registerReceiver(_setGroupByReceiver, intentFilter)
            }

            // Global content refresh broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.content-refresh-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_contentRefreshReceiver)) {
                ReceiverManager.registerReceiver(_contentRefreshReceiver, intentFilter)
            }

            // Global content changed broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.contentchanged-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_contentChangedReceiver)) {
                ReceiverManager.registerReceiver(_contentChangedReceiver, intentFilter)
            }

            // Global send unconfigured service receiver
            intentFilter = IntentFilter("com.elsavo.photosync.sendunconfiguredservice-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_sendUnconfiguredServiceReceiver)) {
                ReceiverManager.registerReceiver(_sendUnconfiguredServiceReceiver, intentFilter)
            }

            // Global connection established receiver
            intentFilter = IntentFilter("com.elsavo.photosync.connectionestablished-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_connectionEstablishedReceiver)) {
                ReceiverManager.registerReceiver(_connectionEstablishedReceiver, intentFilter)
            }

            // Global web service transfer receiver
            intentFilter = IntentFilter("com.elsavo.photosync.starttransfer-webservice-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startWebServiceTransferReceiver)) {
                ReceiverManager.registerReceiver(_startWebServiceTransferReceiver, intentFilter)
            }

            // Global receive unconfigured service receiver
            intentFilter = IntentFilter("com.elsavo.photosync.receiveunconfiguredservice-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_receiveUnconfiguredServiceReceiver)) {
                ReceiverManager.registerReceiver(_receiveUnconfiguredServiceReceiver, intentFilter)
            }

            // Global cross send unconfigured service receiver
            intentFilter = IntentFilter("com.elsavo.photosync.crosssendunconfiguredservice-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_crossSendUnconfiguredServiceReceiver)) {
                ReceiverManager.registerReceiver(_crossSendUnconfiguredServiceReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.remotebrowser-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_remoteBrowserBroadcast)) {
                ReceiverManager.registerReceiver(_remoteBrowserBroadcast, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.openweb-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_openWebBroadcast)) {
                ReceiverManager.registerReceiver(_openWebBroadcast, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.album-status")
            if (!ReceiverManager.isReceiverRegistered(_albumStatusBroadcast)) {
                ReceiverManager.registerReceiver(_albumStatusBroadcast, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.move-selected")
            if (!ReceiverManager.isReceiverRegistered(_moveSelectedReceiver)) {
                ReceiverManager.registerReceiver(_moveSelectedReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.copy-selected")
            if (!ReceiverManager.isReceiverRegistered(_copySelectedReceiver)) {
                ReceiverManager.registerReceiver(_copySelectedReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.redraw")
            if (!ReceiverManager.isReceiverRegistered(_redrawReceiver)) {
                ReceiverManager.registerReceiver(_redrawReceiver, intentFilter)
            }

            // Target of the webservice-send broadcasts sent by the settings and
            // select-before-transfer launchers.
            intentFilter = IntentFilter("com.elsavo.photosync.webservice-send")
            if (!ReceiverManager.isReceiverRegistered(_startWebServiceSendReceiver)) {
                ReceiverManager.registerReceiver(_startWebServiceSendReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.transferqualitychoice-send")
            if (!ReceiverManager.isReceiverRegistered(_transferQualityChoiceReceiver)) {
                ReceiverManager.registerReceiver(_transferQualityChoiceReceiver, intentFilter)
            }

            intentFilter = IntentFilter("com.elsavo.photosync.startautotransfer-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_startAutotransferReceiver)) {
                ReceiverManager.registerReceiver(_startAutotransferReceiver, intentFilter)
            }

            // SD write permission broadcast receiver
            intentFilter = IntentFilter("com.elsavo.photosync.sdwriteperm-broadcast")
            if (!ReceiverManager.isReceiverRegistered(_grantWritePermissions)) {
                ReceiverManager.registerReceiver(_grantWritePermissions, intentFilter)
            }
        }

        // Sink for launches whose result needs no handling.
        emptyResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // do nothing
        }

        // A non-empty passcode extra after RESULT_OK opens the remote browser; a cancelled result
        // or empty passcode leaves it closed.
        enterPasscodeContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // activity result ok, passcode dialog
                val intent: Intent? = result.data
                if (intent != null) {
                    val passcode = intent.getStringExtra("passcode")
                    if (passcode != null && passcode.isNotEmpty()) {
                        this.startRemoteBrowser()
                    }
                }
            }
        }

        // The chosen folder's name and id go to startMoveProcess, which broadcasts move-selected;
        // MoveSelectedReceiver then opens HUDMediaProgress for the move. A missing extra arrives
        // as null.
        localFolderSelectionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // activity result ok, start the move process
                val intent: Intent? = result.data
                if (intent != null) {
                    val localFolderName = intent.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME)
                    val localFolderID = intent.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID)
                    this.startMoveProcess(localFolderName, localFolderID)
                }
            }
        }

        // Result code 10 from the write-protection warning opens the system folder picker, whose
        // result requestWritePermissionContract handles.
        changeWritePermissionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                this.requestWritePermissionContract.launch(intent)
            }
        }

        // Any result of the folder prompt from startRemoteBrowser opens RemoteFileBrowserActivity.
        firstFolderSelectionResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            startActivity(Intent(activity, RemoteFileBrowserActivity::class.java))
        }

        // Result code 10 activates a trial for the SKU of crossTargetService. The send, receive and
        // cross trial contracts each hand the outcome to their own trial activation listener.
        trialResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), SendUnconfiguredTrialActivationListener(this@AlbumContentFragment))
                }
            }
        }

        // Result code 10 opens the store page for the active service's SKU; a missing SKU or URL
        // does nothing, unlike the trial launchers that use crossTargetService.
        trialExpiredContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.activeService
                if (service != null) {
                    try {
                        val sku = PhotoSyncPrefs.getSkuForService(service)
                        if (sku != null) {
                            val url = PhotoSyncPrefs.getStoreURL(sku)
                            if (url != null) {
                                val intent = Intent(Intent.ACTION_VIEW, url)
                                if (activity != null) {
                                    activity!!.startActivity(intent)
                                }
                            }
                        }
                    } catch (e: ActivityNotFoundException) {
                        // There is no app installed that is able to handle web URLs
                        Logger.getLogger(TAG).error(
                            PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(
                                e,
                                "There is no app installed that is able to handle web URLs: "
                            )
                        )
                    }
                }
            }
        }

        trialReceiveResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), ReceiveUnconfiguredTrialActivationListener(this@AlbumContentFragment))
                }
            }
        }

        trialCrossResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), CrossTrialActivationListener(this@AlbumContentFragment))
                }
            }
        }

        // Keeps read and write access to the picked folder across restarts, then calls
        // deleteMessage again, which shows the plain delete confirmation once Selections no longer
        // reports a write-protected item.
        requestWritePermissionContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data ?: return@registerForActivityResult
                val selectedSdCardUri: Uri? = data.data
                if (selectedSdCardUri != null) {
                    activity?.contentResolver?.takePersistableUriPermission(
                        selectedSdCardUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    )
                    deleteMessage()
                }
            }
        }

        // Result codes 10 and 11 both reset connectionInfoEstablished; any other code keeps it.
        connectionEstablishedResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncApp.connectionInfoEstablished = false
                }
                11 -> {
                    PhotoSyncApp.connectionInfoEstablished = false
                }
            }
        }

        // The countdown dialog from showAutotransferInfo starts the autotransfer on result code 10
        // or 13; any other code starts nothing.
        autotransferTimerResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    startAutotransfer()
                }
                13 -> {
                    startAutotransfer()
                }
            }
        }

        // Result code 10 continues with lowQualityChosen, 13 opens FeatureLevelActivity, and any
        // other code drops the send.
        transferQualityResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // set low quality
                    this.lowQualityChosen()
                }
                13 -> {
                    // open list of features
                    if (activity != null) {
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity as Activity, FeatureLevelActivity::class.java, null)
                    }
                }
            }
        }

        // Codes 10 and 11 both store the confirmation so lowQualityChosen will not ask again; only
        // 10 also starts the send.
        confirmLowQualityResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                    this.startWebServiceSendProcessAfterProCheck()
                }
                11 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                }
            }
        }

        // A sending HUD from autotransfer or quick transfer closed, so the visible tiles are
        // rebound to show their current status.
        hudSendingResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            this.redraw()
        }

        // Only result code 11 tears down: the wake lock is released, the web server is unannounced
        // unless web sharing or keep-active is on, and the forced web sharing from
        // openHUDReceiveInfo is switched off. Other codes leave all three in place.
        openReceiveInfoResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != 11) {
                return@registerForActivityResult
            }
            PhotoSyncApp.disableWakeLock()
            if (!PhotoSyncPrefs.isWebSharingEnabled() && !PhotoSyncPrefs.keepWebserverActive()) {
                // If web sharing is not enabled, unannounce
                PhotoSyncApp.unannounceWebServer()
            }
            PhotoSyncApp.setForceWebsharing(false)
        }

        // Result code 10 marks the app as sending before anything is deleted. The single-item path
        // deletes delete_singleitemid; otherwise the selected objects are deleted. On both paths
        // AlbumDeleteMediaFileListener removes the deleted tiles and ends the waiting HUD.
        deleteMediaFilesResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncApp.setSending(true)
                    if (delete_singleitem) {
                        PhotoSyncApp.deleteMediaObjectWithId(delete_singleitemid, AlbumDeleteMediaFileListener(this@AlbumContentFragment))
                    } else {
                        // Positions are unknown for a multi-item delete, so both are set to -1.
                        deletePositionStart = -1
                        deletePositionEnd = -1
                        (activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                        PhotoSyncApp.deleteSelectedMediaObjects(AlbumDeleteMediaFileListener(this@AlbumContentFragment))
                    }
                }
                // Result code 11 drops a pending single-item delete, so a later delete acts on the
                // selection again.
                11 -> {
                    delete_singleitem = false
                    delete_singleitemid = ""
                }
            }
        }

        // Result code 10 opens the system exact-alarm screen for this package; that settings
        // action exists from Android 12 (S) only, so older versions skip it.
        exactAlarmsResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
                        this.startActivity(intent)
                    } catch (e: Exception) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Unable to open exact alarm permission screen: "))
                    }
                }
            }
        }

        // Result code 10 from the upgrade reminder opens the purchase screen that matches
        // isRelease40.
        adUpgradeResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                if (activity != null) {
                    if (PhotoSyncPrefs.isRelease40) {
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity as Activity, AddOnPurchaseActivity::class.java, null)
                    } else {
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity as Activity, FeatureLevelActivity::class.java, null)
                    }
                }
            }
        }

        // Result code 10 clears sendUnconfiguredActive and opens the service's preferences with
        // is_sending; 11 clears both guard flags. Any other code leaves sendUnconfiguredActive
        // set, so SendUnconfiguredServiceReceiver keeps ignoring broadcasts until one of these
        // codes arrives.
        authenticationWithGooglePhotosResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    sendUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        this.openPreferences(service, "is_sending")
                    }
                }
                11 -> {
                    sendUnconfiguredActive = false
                    receiveUnconfiguredActive = false
                }
            }
        }

        // Same as the launcher above, except that file services open their configuration screen,
        // whose result reaches startSettingsConfigurationContract, while the rest open
        // preferences.
        authenticationWithServiceResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    sendUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        if (service.isFileService()) {
                            this.openServiceConfiguration(service, "is_sending")
                        } else {
                            this.openPreferences(service, "is_sending")
                        }
                    }
                }
                11 -> {
                    sendUnconfiguredActive = false
                    receiveUnconfiguredActive = false
                }
            }
        }

        // Cross-transfer prompt: result code 10 opens preferences for crossTargetService with
        // is_cross_sending; no guard flag is involved on this path.
        authenticationCrossWithGooglePhotosResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // open service preferences
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    this.openPreferences(service, "is_cross_sending")
                }
            }
        }

        // File services open the configuration screen, whose RESULT_OK resumes the cross transfer
        // through startCrossTransferSettingsConfigurationContract.
        authenticationCrossWithServiceResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // open service preferences
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    if (service.isFileService()) {
                        this.openServiceConfiguration(service, "is_cross_sending")
                    } else {
                        this.openPreferences(service, "is_cross_sending")
                    }
                }
            }
        }

        // Receive prompt: result code 10 clears receiveUnconfiguredActive and opens preferences
        // with is_receiving; 11 clears both guard flags.
        authenticationReceiveWithGooglePhotosResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    receiveUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        this.openPreferences(service, "is_receiving")
                    }
                }
                11 -> {
                    sendUnconfiguredActive = false
                    receiveUnconfiguredActive = false
                }
            }
        }

        // For file services the configuration screen's RESULT_OK reaches
        // startReceivingSettingsConfigurationContract, which opens the remote browser.
        authenticationReceiveWithServiceResultContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    receiveUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        if (service.isFileService()) {
                            this.openServiceConfiguration(service, "is_receiving")
                        } else {
                            this.openPreferences(service, "is_receiving")
                        }
                    }
                }
                11 -> {
                    sendUnconfiguredActive = false
                    receiveUnconfiguredActive = false
                }
            }
        }
    }

    /**
     * Recomputes columns and tile size for the current orientation, layout mode and bucket, then
     * applies them to the GridLayoutManager. Returns early without an activity, a bucket or a
     * recycler view. In landscape the preferred count is scaled: 4 columns with a screen aspect of
     * 1.78 become floor(7.12) = 7. Called on creation, configuration change, zoom, aspect change
     * and after new content.
     */
    fun setRecyclerViewLayout(gridsize: Int = PhotoSyncPrefs.gridSize) {
        var gridsize = gridsize
        val activity = this.activity ?: return
        if (activity.getCurrentScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) gridsize =
            floor(gridsize * PhotoSyncApp.screenAspect()).toInt()
        val mediaBucket = this.activeMediaBucket ?: return
        if (recyclerView == null) return

        // Reset first, so a bucket that is not type 4 ends with subtype 0 and no moments flag.
        gridIsMoments = false
        adapter?.bucketSubtype = 0

        when {
            // List layout ignores the grid size from preferences; a tablet 1024 dp wide with a 320
            // dp column width gets floor(3.2) = 3 columns.
            gridIsListLayout -> {
                // LIST: one column on phones, as many columns as fit on tablets
                gridSpanSize = if (!PhotoSyncApp.isTablet) 1
                else floor(screenWidthDP.toDouble() / gridMaxSpanWidthDP).toInt()
                gridIsMoments = if (mediaBucket.bucketType == 4) {
                    adapter?.bucketSubtype = mediaBucket.bucketSubtype
                    true
                } else false
            }

            !PhotoSyncApp.isTablet -> {
                // SMALL screen GRID
                gridSpanSize = gridsize
                when (PhotoSyncPrefs.getSquareAspectViewMode()) {
                    "aspect" -> {
                        val gridSpacing = PhotoSyncApp.getFloatDimen(R.dimen.album_content_tablet_grid_spacing_dp).toInt()
                        // Aspect mode subtracts the gaps between columns: 360 dp wide, 4 columns
                        // and 2 dp spacing give (360 - 3 * 2) / 4 = 88 dp per tile.
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1) * gridSpacing) / gridSpanSize
                    }
                    else -> {
                        // Square mode allows 1 dp per gap: (360 - 3) / 4 = 89 dp with integer
                        // division.
                        imageSizeDP = (screenWidthDP - (gridSpanSize - 1)) / gridSpanSize
                    }
                }
                gridIsMoments = if (mediaBucket.bucketType == 4) {
                    adapter?.bucketSubtype = mediaBucket.bucketSubtype
                    true
                } else false
            }

            else -> {
                // BIG screen GRID
                gridSpanSize = gridsize
                // Tablets use the same tile-size formulas as phones.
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
                    adapter?.bucketSubtype = mediaBucket.bucketSubtype
                    true
                } else false
            }
        }

        val colcount = gridSpanSize

        // The layout manager is created once; later calls only change its span count, with 0, as
        // for a tablet list narrower than one column, raised to 1.
        if (recyclerView!!.layoutManager == null) {
            val gridlayout = GridLayoutManager(activity as Context, gridSpanSize)
            // Section headers span the full row
            gridlayout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Section headers take the full row; gridSpanSize and adapter are read at call
                // time, so later span changes and the adapter attached after this lookup are
                // picked up.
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
                // Every item is rebound, since each tile's size depends on the new column count.
                if (thumbnailsAdapter != null) thumbnailsAdapter.notifyItemRangeChanged(0, thumbnailsAdapter.itemCount)
            }
        }

        // The decoration receives the fragment itself, so it is added only once and not on every
        // layout pass.
        if (recyclerView!!.itemDecorationCount == 0) {
            recyclerView!!.addItemDecoration(AlbumContentGridItemDecoration(this))
        }

        // Scrolls back to the first visible item so the same content stays at the top after the
        // span change.
        val firstVisible = firstVisibleItemPosition
        if (firstVisible > 0) {
            val layoutManager = recyclerView!!.layoutManager as GridLayoutManager?
            layoutManager?.scrollToPosition(firstVisible);
        }
    }

    /**
     * Changes how a type 4 bucket groups its items and reloads with selections kept; other buckets
     * and an unchanged subtype do nothing.
     */
    fun setMomentsSubtype(subtype: Int) {
        val activeMediaBucket = this.activeMediaBucket ?: return
        if (activeMediaBucket.bucketType == 4
            && activeMediaBucket.bucketSubtype != subtype) {
            activeMediaBucket.bucketSubtype = subtype
            adapter?.bucketSubtype = activeMediaBucket.bucketSubtype
            keepSelections = true
            viewModel.loadData()
        }
    }

    /**
     * Fewer columns, so larger tiles. Disabled with isRelease40 and at the minimum grid size; the
     * delayed transition animates the span change that setRecyclerViewLayout applies.
     */
    private fun zoomIn() {
        if (PhotoSyncPrefs.isRelease40) return
        val recyclerView = this.recyclerView ?: return
        if (PhotoSyncPrefs.isMinGridSize) {
            return
        }
        PhotoSyncPrefs.decreaseGridSize()

        TransitionManager.beginDelayedTransition(recyclerView as ViewGroup)
        setRecyclerViewLayout(PhotoSyncPrefs.gridSize)
    }

    /**
     * More columns, so smaller tiles, with the same guards at the maximum grid size.
     */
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

    /**
     * Wires the grid: touch callbacks for tap, long press and a third gesture, image pausing while
     * flinging, the pinch listener, layout, adapter, title, status and swipe-to-refresh. The
     * layout manager is installed before the adapter is attached.
     */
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
                                            adapter.getItemAt(position)?.let { clickedItem ->
                                                if(!clickedItem.isMedia ||
                                                    PhotoSyncPrefs.getLocalViewMode() != 1
                                                ) {
                                                    // A range is open: every position from the first
                                                    // long press to this tap takes the start item's
                                                    // state. From 3 to 7, or from 7 to 3, startPos is 3
                                                    // and 5 items change.
                                                    if (multiSelection) {
                                                        this.recyclerView?.setVerticalScrollBarEnabled(false)
                                                        adapter.getItemAt(multiSelectionStart)?.let { item ->
                                                            val status = item.isSelected
                                                            val startPos = min(multiSelectionStart, position)
                                                            val numItemsChanged = max(multiSelectionStart, position) - startPos + 1
                                                            for (i in startPos until startPos + numItemsChanged) {
                                                                adapter.setFileSelected(i, status)
                                                            }
                                                            adapter.notifyItemRangeChanged(startPos, numItemsChanged)
                                                            multiselectionSnackbar?.dismiss()
                                                        }
                                                    } else {
                                                        // Without an open range a tap toggles this item
                                                        // only.
                                                        this.recyclerView?.setVerticalScrollBarEnabled(false)
                                                        clickedItem.toggleSelection()
                                                        adapter.notifyItemRangeChanged(position, 1)
                                                    }
                                                    // Either way the range mode ends and the status line
                                                    // shows the new selected count.
                                                    multiSelection = false
                                                    multiSelectionStart = -1
                                                    setAlbumStatus()
                                                } else {
                                                    // A media item in local view mode 1 opens in the
                                                    // viewer instead of toggling its selection.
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
                                                // First long press: toggle the item, remember its
                                                // position and show a hint whose wording follows the
                                                // item's new state.
                                                if (!multiSelection) {
                                                    it.toggleSelection()
                                                    this.recyclerView?.adapter?.notifyItemChanged(position)

                                                    multiSelection = true
                                                    multiSelectionStart = position

                                                    this.getActivity()?.let { mainActivity ->
                                                        val snackbarText = if (it.isSelected) {
                                                            resources.getString(R.string.select_range)
                                                        } else {
                                                            resources.getString(R.string.deselect_range)
                                                        }
                                                        // Anchored above the bottom toolbar; the cast
                                                        // requires the host to be PhotoSyncMainActivity.
                                                        multiselectionSnackbar = Snackbar.make(recyclerView, snackbarText, Snackbar.LENGTH_LONG)
                                                            .setAnchorView((mainActivity as PhotoSyncMainActivity)._toolbarBottom)
                                                            .also {
                                                                it.show()
                                                            }
                                                    }
                                                } else {
                                                    // Second long press applies the range like the tap
                                                    // path, using the start item's current state for
                                                    // every position in between.
                                                    adapter.getItemAt(multiSelectionStart)?.let { item ->
                                                        val status = item.isSelected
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
                                        // The item is stamped with the current time; only media
                                        // items open the context menu, launched on the main scope.
                                        adapter?.let { adapter ->
                                            adapter.getItemAt(position)?.let { item ->
                                                item.tag = tag
                                                if(item.isMedia) {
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
                // A short change animation, so selection toggles, which rebind single items,
                // settle quickly.
                recyclerView.getItemAnimator()?.changeDuration = 100L
                val scaleGestureDetector = ScaleGestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener(), ScaleGestureDetector.OnScaleGestureListener {
                    override fun onScale(detector: ScaleGestureDetector): Boolean {
                        if(!gridIsListLayout) {
                            detector.let {
                                if (it.currentSpan > 200.0f && it.timeDelta > 200L) {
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
                // The pinch listener calls zoomIn when zoom is true and zoomOut otherwise; both
                // enforce isRelease40 and the grid size limits themselves.
                recyclerView.addOnItemTouchListener(PinchZoomItemTouchListener.getInstance(requireContext(), this,
                    object : PinchZoomItemTouchListener.PinchZoomListener {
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
                // Runs before the adapter exists, so until setAdapter every position gets a span
                // of 1 and no subtype reaches the adapter from here.
                setRecyclerViewLayout()
                adapter = AlbumContentAdapter(this).also {
                    // Stable ids must be enabled before setAdapter; RecyclerView refuses the
                    // change once the adapter has registered observers.
                    it.setHasStableIds(true)
                    recyclerView.setAdapter(it)
                }

                setAlbumTitle()
                registerForContextMenu(recyclerView)
                setAlbumStatus()
                val swiperRefreshLayout = it.findViewById<SwipeRefreshLayout>(R.id.container)
                swiperRefreshLayout?.setColorSchemeResources(PhotoSyncApp.getResourceForTheme(R.color.TBPrimaryDarkColorLight, R.color.TBPrimaryDarkColorDark))
                // Pulling to refresh marks the permission request as required again and rescans
                // the media store.
                swiperRefreshLayout?.setOnRefreshListener {
                    permissionRequestRequired = true
                    VisualMediaStore.rescan()
                }

                // Stored globally so code outside this fragment can reach the album content view.
                PhotoSyncApp.albumContentView = this.getView()
            }
        }
    }

    private fun scaleUp() {
        activeMediaBucket?.let {
            if(it.bucketType == 4 && it.bucketSubtype >= 1) {
                it.bucketSubtype = it.bucketSubtype - 1
                keepSelections = true
                viewModel.loadData()
            }
        }
    }

    private fun scaleDown() {
        activeMediaBucket?.let {
            if(it.bucketType == 4 && it.bucketSubtype <= 2) {
                it.bucketSubtype = it.bucketSubtype + 1
                keepSelections = true
                viewModel.loadData()
            }
        }
    }

    /**
     * Counts media entries only, leaving section headers out; 0 before the adapter exists.
     */
    fun getBucketSize(): Int {
        return adapter?.entries?.filter{ it.isMedia }?.size ?: 0
    }

    /**
     * Pauses thumbnail loading while the grid flings and resumes it once the fling ends, so the
     * tiles that are passed over quickly are not loaded.
     */
    private fun initRecyclerViewScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only a fling (SETTLING) pauses image requests; DRAGGING and IDLE both resume
                // them.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Glide.with(this@AlbumContentFragment).pauseRequests()
                } else {
                    Glide.with(this@AlbumContentFragment).resumeRequests()
                }
            }
        }
    }

    /**
     * True only when all content fits on screen: the list is non-empty, the first visible position
     * is 0 and the last item is completely visible. With 12 items that means first 0 and last
     * completely visible 11.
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

    /**
     * The grid, toolbar and reminders are set up and the observer registered only with an activity
     * attached; onDestroyView removes the observer again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        activity?.let { activity ->
            initRecyclerView()
            setActionMenuButtons()
            checkReminders(activity)
            VisualMediaStore.registerObserver(this)
        }

        // A share intent on the host activity is handled here; when it leaves items in Selections
        // they stay selected through the first load.
        activity?.let { activity ->
            activity.getIntent()?.let { intent ->
                ShareHelper.handleShareIntent(activity, intent)
                // the shared items stay selected through the first album load
                if (Selections.size() > 0) keepSelections = true
            }
        }

        // Observed with viewLifecycleOwner, so delivery stops with the view; each value is
        // processed on the Default dispatcher rather than the main thread.
        viewModel.getData().observe(viewLifecycleOwner) {
            defaultScope.launch {
                updateAlbumContent(it)
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Runs the view updates on uiScope, so it can be called from the Default-dispatcher content
     * update.
     */
    internal fun updateUIAfterSettingContent() {
        uiScope.launch {
            setRecyclerViewLayout()
            setAlbumTitle()
            setAlbumStatus()
            activity?.let { mainActivity ->
                (mainActivity as PhotoSyncMainActivity).setDrawerStatus()
            }
            handleEmptyContent(false)
        }
    }

    /**
     * Reminds installs with advertising to upgrade on every 15th start: start 30 gives 30 % 15 ==
     * 0. checked_adfree stores that start count, so the reminder shows once per count even when
     * this runs several times during one start.
     */
    protected fun checkReminders(activity: FragmentActivity?) {
        val starts = PhotoSyncPrefs.getStartCounter()
        if (PhotoSyncPrefs.hasAdvertising() == true && starts % 15 == 0 && PhotoSyncPrefs.getIntPreference("checked_adfree", 1) != starts) {
            val bundle = Bundle()
            bundle.putString("ttitle", R.string.ad_upgrade.resourceTranslation())
            val msg = String.format(R.string.ad_upgrade_desc.resourceTranslation(), PhotoSyncPrefs.appName())
            bundle.putString("tmessage", msg)
            bundle.putString("tpositive", R.string.yes.resourceTranslation())
            bundle.putString("tnegative", R.string.not_yet.resourceTranslation())
            bundle.putInt("dialogtype", 0)
            activity?.startAlertDialogFor(adUpgradeResultContract, bundle)
            PhotoSyncPrefs.setIntPreference("checked_adfree", starts)
        }
    }

    /**
     * Completion of a single-item delete: the file is unselected, removed from the adapter with
     * its former position kept, the single-item state and sending flag reset, and the album
     * reloaded.
     */
    fun deleteSingleObjectCompleted(mediaFile: MediaFile)
    {
       adapter?.let { adapter ->
            if (mediaFile.isSelected) {
                mediaFile.isSelected = false
            }
            deletePositionStart = adapter.removeMediaFile(mediaFile)
            delete_singleitem = false
            delete_singleitemid = ""
            PhotoSyncApp.setSending(false)
            refresh()
        }
    }

    /**
     * Deletes or trashes media URIs through the Android 11 MediaStore request APIs; the callers
     * check the version. URIs the app may already write are handled directly through the content
     * resolver, the rest go into one system confirmation. With 3 URIs of which 1 lacks permission,
     * 2 are removed at once and 1 is confirmed. trashingIsActive blocks a second request until
     * trashMediaContract receives its result.
     */
    fun deleteMediaObjects(uris: List<Uri>) {
        // A request is already open; ignore this one until its result resets the flag.
        if (PhotoSyncApp.trashingIsActive)
        {
            return
        }
        try {
            var intent: PendingIntent? = null
            // only URIs without direct write permission go into the system request; the app
            // deletes (or trashes) the others itself
            val requested = uris.filter {
                        try {
                            // Checked for this process's own pid and uid, since there is no binder
                            // call in progress; a NullPointerException during the check counts as
                            // permission held.
                            if (PhotoSyncApp.getAppContext().checkUriPermission(it, Binder.getCallingPid(), Binder.getCallingUid(),  Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
                                true
                            } else {
                                false
                            }
                        } catch (e : NullPointerException) {
                            false
                        }
                    }
            val resolver = PhotoSyncApp.getAppContext().contentResolver
            for (uri in uris.filter { it !in requested }) {
                // IS_TRASHED = 1 moves the item to the trash instead of deleting it.
                if (PhotoSyncPrefs.trashDeletedMedia()) {
                    resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_TRASHED, 1) }, null, null)
                } else {
                    resolver.delete(uri, null, null)
                }
            }
            // Also reached with an empty list, which then only resets the state and reloads.
            if (requested.isEmpty()) {
                // nothing left for the system to confirm: done, as when its request comes back
                uiScope.launch {
                    Selections.clear()
                    delete_singleitem = false
                    delete_singleitemid = ""
                    PhotoSyncApp.sending = false
                    AppPreferences.removeDeleteFlags()
                    refresh()
                }
                return
            }
            // The confirmation follows the same preference: createTrashRequest with true trashes,
            // createDeleteRequest deletes.
            if (PhotoSyncPrefs.trashDeletedMedia()) {
                intent = MediaStore.createTrashRequest(PhotoSyncApp.getAppContext().contentResolver,
                    requested,
                    true
                )
            } else {
                intent = MediaStore.createDeleteRequest(PhotoSyncApp.getAppContext().contentResolver,
                    requested
                )
            }
            val intentSenderRequest = IntentSenderRequest.Builder(intent!!)
                .build()
            // Set just before the launch and cleared by both branches of trashMediaContract. Items
            // handled directly above stay removed even if the user declines this confirmation.
            PhotoSyncApp.trashingIsActive = true
            trashMediaContract.launch(intentSenderRequest)
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + "Error deleting media objects" + PhotoSyncApp.getExceptionMessage(e, ": "))
        }
    }

    /**
     * Broadcasts move-selected; MoveSelectedReceiver builds its own intent with operation 100, so
     * the extra written here does not set the operation.
     */
    protected fun startMoveProcess(bucket_name: String?, bucket_id: String?)
    {
        val i = Intent("com.elsavo.photosync.move-selected")
        i.putExtra("operation", 100)
        i.putExtra("bucket_name", bucket_name)
        i.putExtra("bucket_id", bucket_id)
        PhotoSyncApp.getAppContext().sendBroadcast(i)
    }

    /**
     * Opens the service's configuration screen with CONFIGURE_SERVICE and the configuration
     * fragment. intentType both flags the bundle and picks the launcher that continues the flow:
     * sending, receiving or cross sending, with any other value treated as sending. Tablets show
     * the screen floating with fade animations.
     */
    protected fun openServiceConfiguration(service: PhotoSyncService, intentType:String)
    {
        val activity = activity
        if (activity == null) return
        PhotoSyncApp.setActiveService(service)
        val bundle = Bundle()
        bundle.putLong("CONFIGURE_SERVICE", service.id)
        bundle.putString("open_service_configuration", service.configurationDetailsFragment)
        bundle.putBoolean(intentType, true)
        when (intentType)
        {
            "is_sending" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            "is_receiving" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startReceivingSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startReceivingSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            "is_cross_sending" -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startCrossTransferSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startCrossTransferSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
            else -> {
                if (PhotoSyncApp.isTablet() == false) {
                    activity.startActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle)
                } else {
                    activity.startFloatingActivityFor(SettingsActivity::class.java, startSettingsConfigurationContract, bundle, R.anim.fade_in, R.anim.fade_out)
                }
            }
        }
    }

    /**
     * On phones the result goes to startSettingsContract; the floating tablet variant takes no
     * launcher, so the PAUSE_AUTOTRANSFER_TIMER check runs on phones only.
     */
    protected fun openPreferences(bundle: Bundle) {
        val activity = activity
        if (activity == null) return
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    protected fun openPreferences(service: PhotoSyncService, intentType:String?)
    {
        val activity = activity
        if (activity == null) return
        val bundle = Bundle()
        bundle.putLong("CONFIGURE_SERVICE", service.id)
        bundle.putBoolean(intentType, true)
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Opens settings for one shortcut id; the -1 that ConfigureShortcutReceiver uses for a missing
     * id is passed on unchanged.
     */
    protected fun openPreferencesToConfigureShortcut(shortcutId:Long)
    {
        val activity = activity
        if (activity == null) return
        val bundle = Bundle()
        bundle.putLong("shortcut_id", shortcutId)
        if (PhotoSyncApp.isTablet() == false) {
            activity.startActivityFor(SettingsActivity::class.java, startSettingsContract, bundle)
        } else {
            activity.startFloatingActivityFor(SettingsActivity::class.java, bundle, R.anim.fade_in, R.anim.fade_out)
        }
    }

    /**
     * Records where the action menu should appear: y is the button's bottom edge on screen, x its
     * center measured from the screen's right edge. On a 1080 px screen a 96 px button at x = 960
     * gives 1080 - 960 - 48 = 72.
     */
    private fun syncButtonClicked()
    {
        activity?.let { activity ->
            syncButton?.let { v ->
                val location = IntArray(2)
                v.getLocationOnScreen(location)
                var metrics = activity.resources.displayMetrics
                PhotoSyncApp.setSyncButtonSizes(location[1] + v.height, metrics.widthPixels - location[0] - v.width / 2)
                showActionMenu()
            }
        }
    }

    /**
     * Builds the toolbar: theme-dependent toolbar color and sync icon, tap and long tap on the
     * sync button, the overflow menu and a double tap on the title. The custom view is cleared
     * first so repeated calls do not stack buttons. A NullPointerException anywhere leaves the
     * toolbar partly built, without a log entry.
     */
    private fun setActionMenuButtons() {
        try {
            val activity = activity ?: return
            val inflator = LayoutInflater.from(getContext())
            val actionBarButtons = inflator.inflate(R.layout.toolbar_icons_album_content, null) as LinearLayout
            syncButton = actionBarButtons.findViewById<View>(R.id.sync_button) as ImageButton
            if (PhotoSyncApp.getThemeValue() == PhotoSyncApp.THEME_DARK)
            {
                (activity as PhotoSyncMainActivity).toolbar?.setBackgroundResource(R.color.TBPrimaryColorDark)
                syncButton?.setImageResource(R.drawable.toolbar_icon_button_sync_dark)
            } else {
                (activity as PhotoSyncMainActivity).toolbar?.setBackgroundResource(R.color.TBPrimaryColorLight)
                syncButton?.setImageResource(R.drawable.toolbar_icon_button_sync_light)
            }
            syncButton?.setOnClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).closeDrawer()
                }
                syncButtonClicked()
            }
            syncButton?.setOnLongClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).closeDrawer()
                }
                longClickHandler()
                // The long click is reported as consumed when it started a quick transfer, so
                // releasing the press does not also deliver a normal click and syncButtonClicked.
                PhotoSyncPrefs.isQuickTransferEnabled && PhotoSyncPrefs.hasQuickTransfer()
            }
            syncButton?.visibility = View.VISIBLE

            val overflowImageButton = actionBarButtons.findViewById<AppCompatImageButton>(R.id.overflow_menu_button)
            overflowImageButton.imageTintList = PhotoSyncApp.buttonImageColorStateList(R.color.TBToolbarIconColorLight, R.color.TBToolbarIconColorDark)
            overflowImageButton.setOnClickListener { view ->
                this.activity?.let { activity ->
                    (activity as PhotoSyncMainActivity).showPopupMenu(view)
                }
            }
            activity.toolbarCustomView?.removeAllViews()
            val params = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT or Gravity.CENTER_VERTICAL
            )
            activity.toolbarCustomView?.addView(actionBarButtons, params)

            // double tap on the toolbar title scrolls the grid back to the top
            val detector1 = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    // Posted to the main looper so the scroll runs after the touch event has been
                    // handled.
                    Handler(Looper.getMainLooper()).post {
                        recyclerView?.let { rv ->
                            rv.layoutManager?.let { layoutManager ->
                                layoutManager.smoothScrollToPosition(recyclerView, null, 0)
                            }
                        }
                    }
                    return true
                }
            })
            // Every touch on the title is consumed, so the title gets no other click handling.
            activity.toolbarTitleLayout?.setOnTouchListener { view, event ->
                detector1.onTouchEvent(event)
                true
            }
        } catch (e: NullPointerException) { }
    }

    /**
     * Countdown dialog before an autotransfer, with itimersec set to 10; the answer goes to
     * autotransferTimerResultContract.
     */
    private fun showAutotransferInfo() {
        val bundle = Bundle()
        bundle.putString("ttitle", R.string.starting_autotransfer.resourceTranslation())
        bundle.putString("tmessage", R.string.autotransfer_starts_in_x_seconds.resourceTranslation())
        bundle.putString("tpositive", R.string.ok.resourceTranslation())
        bundle.putString("tnegative", R.string.cancel.resourceTranslation())
        bundle.putInt("dialogtype", 0)
        bundle.putInt("itimersec", 10)
        activity?.startAlertDialogFor(autotransferTimerResultContract, bundle)
    }

    /**
     * Starts the active autotransfer, whose target is a service id stored as text. A valid web
     * service, computer or ios target opens HUDSending with autotransfer = 1, and
     * hudSendingResultContract redraws afterwards; other valid services start nothing. A target
     * that is not a number is logged.
     */
    private fun startAutotransfer() {
        try {
            val autotransferID = PhotoSyncPrefs.getActiveAutotransfer()!!.target.toLong()
            val selectedService = AppPreferences.serviceWithId(autotransferID)

            selectedService?.let { service ->

                if (PhotoSyncPrefs.isValidService(service)) {

                    // When the autotransfer target is a web service then we show
                    // a progress view to give user feedback what is happening
                    if (service.isWebService) {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (service.title.lowercase(Locale.ROOT) == "computer") {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (service.title.lowercase(Locale.ROOT) == "ios") {
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("autotransfer", 1)
                        sendHUDIntent.putExtra("service", service.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    }
                } else {
                    // Invalid service: with isRelease40 the add-on purchase screen opens,
                    // otherwise the feature level screen, told whether the service is premium.
                    activity?.let {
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

    /**
     * Quick transfer from a long tap or QuickTransferCalledReceiver. With nothing selected it
     * sends the new objects, otherwise the selection, passing false or true as the second
     * argument. Targets are dispatched like startAutotransfer but with quicktransfer = 1, and an
     * invalid service opens the upgrade screen. With quick transfer off or missing only a debug
     * line is logged.
     */
    private fun longClickHandler() {
        Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "long tap on transfer button")
        if (PhotoSyncPrefs.isQuickTransferEnabled && PhotoSyncPrefs.hasQuickTransfer()) {
            Logger.getLogger(TAG)
                .debug(PhotoSyncApp.logInfo + "quick transfer is enabled and could be found")
            if (adapter!!.getSelectedFileCount() == 0) {
                PhotoSyncApp.setTransferObjects(PhotoSyncApp.getNewObjects(), false)
            } else {
                PhotoSyncApp.setTransferObjects(Selections.getSelections(), true)
            }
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
                        sendHUDIntent.putExtra("service", quickTransferService.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (quickTransferService.title.lowercase(Locale.ROOT) == "computer") {
                        Logger.getLogger(TAG)
                            .debug(PhotoSyncApp.logInfo + "start computer based quick transfer")
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("quicktransfer", 1)
                        sendHUDIntent.putExtra("service", quickTransferService.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    } else if (quickTransferService.title.lowercase(Locale.ROOT) == "ios") {
                        Logger.getLogger(TAG)
                            .debug(PhotoSyncApp.logInfo + "start phone/tablet based quick transfer")
                        val sendHUDIntent = Intent(activity, HUDSending::class.java)
                        sendHUDIntent.putExtra("quicktransfer", 1)
                        sendHUDIntent.putExtra("service", quickTransferService.title)
                        hudSendingResultContract.launch(sendHUDIntent)
                    }
                } else {
                    activity?.let {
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

    /**
     * Rotation changes the landscape column scaling, so the layout is recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // we need to set the grid size
        setRecyclerViewLayout()
    }

    /**
     * Only re-lays out the grid; it does not reload content.
     */
    fun openContent() {
        setRecyclerViewLayout()
    }

    /**
     * Filter 0 reloads with selections kept; any other filter drops them.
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

    fun selectOrder(order: Int) {
        keepSelections = true

        viewModel.loadData()
    }

    /**
     * Groupings 1 to 3 become the same moments subtype and any other value becomes 0, then the
     * store is rescanned. setMomentsSubtype only acts on a type 4 bucket whose subtype differs.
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
     * Shows at most one of two overlays. With permissionsDeniedOverride the no-permissions view is
     * shown and the no-media view hidden; otherwise the no-media view appears only when
     * MediaBucket.count is 0 after the store has loaded once, and both are hidden in every other
     * case. Each view is inflated from its ViewStub once and cached, because an inflated stub
     * leaves the hierarchy.
     */
    internal fun handleEmptyContent(permissionsDeniedOverride: Boolean) {

        if (permissionsDeniedOverride) {
            if (noPermissionsGrantedView != null) {
                if (noMediaFoundView != null) {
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
            // wasNeverLoaded keeps the no-media view from appearing before the first load
            // finishes.
            if ((MediaBucket.count == 0) && !VisualMediaStore.wasNeverLoaded()) {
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
     * Switches the active album and reloads with selections dropped; a null id is ignored and any
     * exception is swallowed.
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
     * Rebinds only the visible tiles and the status line, on the main thread. With first 10 and
     * last 29, 20 items are rebound.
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

    /**
     * Reloads on the main thread. A pending receive bucket becomes the active album and is
     * consumed, which drops selections; changeAlbum records a reload that does not keep
     * selections.
     */
    fun refresh() {
        Logger.getLogger(TAG).debug("call album content refresh")
        uiScope.launch {
                if (PhotoSyncApp.getReceiveBucket() != null) {
                    PhotoSyncApp.setActiveAlbumID(PhotoSyncApp.getReceiveBucket()!!.identifier)
                    PhotoSyncApp.setActiveAlbumName(PhotoSyncApp.getReceiveBucket()!!.displayName)
                    PhotoSyncApp.setReceiveBucket(null)
                    // clear selections
                    keepSelections = false
                }
                if (!keepSelections) {
                    changeAlbum = true
                }
                viewModel.loadData()
        }
    }

    /**
     * Posting to the layout lets the change apply after pending layout work; nothing happens when
     * the indicator is already off.
     */
    internal fun hideRefreshStatus() {
        uiScope.launch {
                view?.let {
                    val mSwipeRefreshLayout =
                        it.findViewById<SwipeRefreshLayout>(R.id.container)
                    if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing) {
                        mSwipeRefreshLayout.post {
                            mSwipeRefreshLayout.setRefreshing(
                                false
                            )
                        }
                    }
                }
        }
    }

    protected fun showRefreshStatus() {    // Show animation of swipe refresh layout
        uiScope.launch {
            val v = view
            if (v != null) {
                val swipeRefreshLayout = v.findViewById<SwipeRefreshLayout>(R.id.container)
                // Only switches the indicator on when it is off, posted like in hideRefreshStatus.
                if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = true }
                }
            }
        }
    }

    /**
     * Writes the status line from the adapter's item count, which includes section headers, unlike
     * setAlbumStatus, which counts media only. The format takes the total, selected and new
     * counts; the filter value picks the plural resource, with 64, 128 and unknown values using
     * the all-media one.
     */
    protected fun changeSelectionStatus() {
        try {
            val activity = activity
            if (activity != null) {
                // No buckets at all: the title and info are cleared.
                if (MediaBucket.count == 0) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle("")
                    activity.setAlbumInfo("")
                    return
                }
                val filecount = adapter!!.itemCount
                val statusFormat = when (PhotoSyncPrefs.viewFilter) {
                    1 -> resources.getQuantityString(R.plurals.album_photos_status, filecount)
                    4 -> resources.getQuantityString(R.plurals.album_videos_status, filecount)
                    2 -> resources.getQuantityString(R.plurals.album_raw_status, filecount)
                    8 -> resources.getQuantityString(R.plurals.album_jpegs_status, filecount)
                    16 -> resources.getQuantityString(R.plurals.album_pngs_status, filecount)
                    32 -> resources.getQuantityString(R.plurals.album_heic_status, filecount)
                    64, 128 -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                    else -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                }
                (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat,
                        filecount,
                        adapter!!.getSelectedFileCount(), adapter!!.getNewCount()))
            }
        } catch (npe: NullPointerException) {
            if (npe.message != null) {
                Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + npe.message)
            }
        }

    }

    /**
     * Writes the status line for the active bucket: media count, selected count and new count,
     * where new is the count minus sentFileCount, so 50 files with 20 sent show 30 new. An empty
     * bucket or a missing adapter prints zeros. It also sets the web sharing line to the server
     * link or the off text.
     */
    protected fun setAlbumStatus() {
        try {
            val activity = activity
            if (activity != null) {
                val mediaBucket = activeMediaBucket
                if (mediaBucket != null) {
                    val filecount = getBucketSize()
                    val statusFormat = when (PhotoSyncPrefs.viewFilter) {
                        1 -> resources.getQuantityString(R.plurals.album_photos_status, filecount)
                        4 -> resources.getQuantityString(R.plurals.album_videos_status, filecount)
                        2 -> resources.getQuantityString(R.plurals.album_raw_status, filecount)
                        8 -> resources.getQuantityString(R.plurals.album_jpegs_status, filecount)
                        16 -> resources.getQuantityString(R.plurals.album_pngs_status, filecount)
                        32 -> resources.getQuantityString(R.plurals.album_heic_status, filecount)
                        64, 128 -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                        else -> resources.getQuantityString(R.plurals.album_all_status, filecount)
                    }

                    if (adapter != null) {
                        if (filecount == 0) {
                            (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat, 0, 0, 0))
                        } else {
                            (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat,
                                    filecount,
                                    adapter!!.getSelectedFileCount(),
                                    filecount - mediaBucket.sentFileCount))
                        }
                    } else {
                        (activity as PhotoSyncMainActivity).setAlbumInfo(String.format(statusFormat, 0, 0, 0))
                    }

                    if (PhotoSyncPrefs.isWebSharingEnabled) {
                        activity.setWebSharingInfo(String.format(resources.getString(R.string.websharing_info), "http://" + PhotoSyncApp.getCurrentIpAddress() + ":" + PhotoSyncPrefs.webServerPort))
                    } else {
                        activity.setWebSharingInfo(resources.getString(R.string.status_web_off))
                    }


                } else {
                    (activity as PhotoSyncMainActivity).setAlbumTitle("")
                    activity.setAlbumInfo("")
                }
            }
        } catch (npe: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album status: "))
        } catch (npe: IllegalStateException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album status: "))
        }

    }

    /**
     * Local view mode 1 shows the generic view title instead of the album name; a null album name
     * leaves the title unchanged.
     */
    protected fun setAlbumTitle() {
        try {
            val activity = activity
            if (activity != null) {
                if (PhotoSyncPrefs.localViewMode == 1) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle(R.string.view.resourceTranslation())
                    return
                }
                val title = PhotoSyncApp.activeAlbumName
                if (title != null) {
                    (activity as PhotoSyncMainActivity).setAlbumTitle(title)
                }
            }
        } catch (npe: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album title: "))
        } catch (npe: IllegalStateException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + PhotoSyncApp.getExceptionMessage(npe, "Set album title: "))
        }

    }

    /**
     * Opens ActionMenu for the active album with a plain startActivity, so unlike the share path
     * no result comes back here.
     */
    fun showActionMenu() {
        val activity = activity
        if (activity != null) {
            val actionMenu = Intent(activity, ActionMenu::class.java)
            PhotoSyncApp.actionMenuDownload = false
            actionMenu.putExtra("orient", 0)
            actionMenu.putExtra("caller", "PhotoSync")
            actionMenu.putExtra("bucket", PhotoSyncApp.activeAlbumID)
            startActivity(actionMenu)
        }
    }

    /**
     * Long press on a media tile: blurs the screen behind the menu, keeps a snapshot of the tile
     * for the opening animation and opens the media context menu beside the tile, for the whole
     * selection when the tile is selected, else for this item only.
     */
    private fun initRecyclerViewItemCoroutine(position: Int, activity: FragmentActivity, view: View, item: MediaFile) {
        // Cleared first so a failed capture leaves no blur from an earlier menu behind.
        PhotoSyncApp.setBlurryBitmap(null)
        val contentView = activity.findViewById<View>(android.R.id.content)
        try {
            // Blurs a capture of the whole content view, sampled down by a factor of 8, with a
            // faint dark tint; a NullPointerException or OutOfMemoryError is logged and the menu
            // still opens without a blur.
            PhotoSyncApp.setBlurryBitmap(Blurry.with(activity).radius(PhotoSyncApp.getIntegerDimen(R.dimen.TBHUDBackgroundBlurRadius)).sampling(8).color(Color.argb(16, 0, 0, 0)).capture(contentView as ViewGroup).get())
        } catch (e: NullPointerException) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Can't blur background: "))
        } catch (e: OutOfMemoryError) {
            Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getErrorMessage(e, "Can't blur background: "))
        }
        // Without a thumbnail view no menu opens.
        val v = view.findViewById<View>(R.id.img) ?: return
        var bitmap: Bitmap? = null
        try {
            // Snapshot of the tile for the menu's opening animation; a zero-sized view makes
            // createBitmap throw, and null is stored instead.
            bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
        } catch (e: Exception) {
            bitmap = null
        }
        AnimationHelper.storeThumbnail(v, bitmap)

        // The menu opens towards the side of the tile's column.
        var orientation = MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
        // Lists always use left. For grids the column decides: with 5 columns position 12 is
        // column 2, the middle of an odd count, so center; with 4 columns position 5 is column 1 <
        // 2.0, so left, and position 7 is column 3, so right.
        if (!gridIsListLayout && gridSpanSize > 0) {
            val column = position % gridSpanSize
            orientation = if (gridSpanSize % 2 == 1 && column == gridSpanSize / 2) {
                MediaContextActivity.PARAM_VALUE_ORIENTATION_CENTER
            } else if (column < gridSpanSize / 2.0f) {
                MediaContextActivity.PARAM_VALUE_ORIENTATION_LEFT
            } else {
                MediaContextActivity.PARAM_VALUE_ORIENTATION_RIGHT
            }
        }
        val intent = Intent(activity, MediaContextActivity::class.java)
        intent.putExtra(MediaContextActivity.PARAM_POSITION, position)
        intent.putExtra(MediaContextActivity.PARAM_MENU_ORIENTATION, orientation)
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        intent.putExtra(MediaContextActivity.PARAM_ANCHOR_X, loc[0])
        intent.putExtra(MediaContextActivity.PARAM_ANCHOR_Y, loc[1])
        // An unselected tile gets a single-item menu; a selected one leaves these extras out so
        // the menu acts on the whole selection.
        if (!item.isSelected) {
            intent.putExtra(MediaContextActivity.PARAM_SINGLEITEM, true)
            intent.putExtra(MediaContextActivity.PARAM_SINGLEITEM_ID, item.getSelectionIdentifier())
        }
        // The menu's result reaches showActionMenuContract, which redraws the grid.
        showActionMenuContract.launch(intent)
    }

    /**
     * Builds the selection menu with items 15200 to 15207, each enabled only when it can act, such
     * as deselect needing a non-empty Selections, and dispatches clicks by id. The click handler
     * checks view.isEnabled and, for select all, deselect all and mark all, the live counts again.
     */
    fun openContextMenu()
    {
        if (this.activity == null) return

        // Create the builder with a Context
        val builder = CustomMenuPopup.Builder(this.requireActivity(), null)
        builder.triggerOnAnchorClick(false)

        // Add CustomMenuItems like you would add items to a Menu.
        val menuItemSelectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_all))
        menuItemSelectAll.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemSelectAll.setId(15200)
        if (PhotoSyncApp.activeAlbumCount != Selections.size())
            menuItemSelectAll.setEnabled(true)
        else
            menuItemSelectAll.setEnabled(false)
        val menuItemDeselectAll = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.deselect_all))
        menuItemDeselectAll.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemDeselectAll.setId(15201)
        if (Selections.size() != 0)
            menuItemDeselectAll.setEnabled(true)
        else
            menuItemDeselectAll.setEnabled(false)
        val menuItemSelectRange = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.select_range))
        menuItemSelectRange.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemSelectRange.setId(15202)
        val menuItemMarkAllSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_all_synced))
        menuItemMarkAllSynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkAllSynced.setId(15203)
        if(PhotoSyncApp.newObjectCount != 0)
            menuItemMarkAllSynced.setEnabled(true)
        else
            menuItemMarkAllSynced.setEnabled(false)
        val menuItemMarkSelectedSynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_synced))
        menuItemMarkSelectedSynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkSelectedSynced.setId(15204)
        if(Selections.size() != 0)
            menuItemMarkSelectedSynced.setEnabled(true)
        else
            menuItemMarkSelectedSynced.setEnabled(false)
        val menuItemMarkSelectedUnsynced = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.mark_selected_unsynced))
        menuItemMarkSelectedUnsynced.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMarkSelectedUnsynced.setId(15205)
        if(Selections.size() != 0)
            menuItemMarkSelectedUnsynced.setEnabled(true)
        else
            menuItemMarkSelectedUnsynced.setEnabled(false)
        val menuItemDeleteSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.delete_selected))
        menuItemDeleteSelected.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemDeleteSelected.setId(15206)
        if(Selections.size() != 0)
            menuItemDeleteSelected.setEnabled(true)
        else
            menuItemDeleteSelected.setEnabled(false)

        val menuItemMoveSelected = CustomMenuItem(PhotoSyncApp.getMenuItemString(R.string.move_selected))
        menuItemMoveSelected.setLayoutResource(R.layout.modify_selection_menuitem_light, R.layout.modify_selection_menuitem_dark)
        menuItemMoveSelected.setId(15207)
        if(Selections.size() != 0)
            menuItemMoveSelected.setEnabled(true)
        else
            menuItemMoveSelected.setEnabled(false)

        builder.addMenuItem(menuItemSelectAll)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemDeselectAll)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemSelectRange)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkAllSynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkSelectedSynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMarkSelectedUnsynced)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemDeleteSelected)
        builder.addGroupSeparator()
        builder.addMenuItem(menuItemMoveSelected)

        builder.setMinWidth(PhotoSyncApp.px(320))
        builder.setHeight(PhotoSyncApp.getIntegerDimen(R.dimen.modify_selection_menu_height))

        builder.setOnClick(object: CustomClickCallbackInterface {
            override fun call(view: View, id: Int) {
                when (id) {
                    // select all
                    15200 -> {
                        // Selecting a whole album runs on a plain thread behind the waiting HUD;
                        // the redraw broadcast, not a direct call, updates the grid afterwards.
                        if (view.isEnabled && PhotoSyncApp.activeAlbumCount != Selections.size()) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            Thread {
                                val bucketSelect = VisualMediaStore.getBucketWithId(PhotoSyncApp.getActiveAlbumID())
                                val bucketMedia = VisualMediaStore.getMediaForBucket(bucketSelect)

                                for (i in bucketMedia) {
                                    if (i.isMedia) {
                                        Selections.setSelected(i, true)
                                    }
                                }
                                val intentRedraw = Intent("com.elsavo.photosync.redraw")
                                PhotoSyncApp.getAppContext().sendBroadcast(intentRedraw)
                                if(this@AlbumContentFragment.activity != null)
                                    (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.endWaitingHUD()
                            }.start()
                        }
                    }
                    // deselect all
                    15201 -> {
                        if (view.isEnabled && Selections.size() != 0) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            // Clearing runs on the Default dispatcher behind the waiting HUD.
                            defaultScope.launch {
                                clearSelectionsAndRedraw()
                            }
                        }
                    }
                    // select range
                    15202 -> {
                        if (view.isEnabled) {
                            selectRange(this@AlbumContentFragment.resources.getString(R.string.select_range_description))
                        }
                    }
                    // mark all synced
                    15203 -> {
                        if (view.isEnabled && PhotoSyncApp.newObjectCount != 0) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            defaultScope.launch {
                                markActiveAlbumSynced()
                            }
                        }
                    }
                    // mark selected synced
                    15204 -> {
                        if (view.isEnabled) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            PhotoSyncPrefs.markObjectsSynced(Selections.getSelections(), MarkSelectedSyncedListener(this@AlbumContentFragment))
                        }
                    }
                    // mark selected unsynced
                    15205 -> {
                        if (view.isEnabled) {
                            if(this@AlbumContentFragment.activity != null)
                                (this@AlbumContentFragment.activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                            PhotoSyncPrefs.markObjectsNew(Selections.getSelections(), MarkSelectedUnsyncedListener(this@AlbumContentFragment))
                        }
                    }
                    // delete selected
                    15206 -> {
                        if (view.isEnabled) {
                            // Deleting goes through the deletemedia broadcast with
                            // PARAM_SINGLEITEM false, so DeleteMediaReceiver handles it like any
                            // other delete request.
                            val deleteMediaIntent = Intent("com.elsavo.photosync.deletemedia-broadcast")
                            deleteMediaIntent.putExtra(MediaContextActivity.PARAM_SINGLEITEM, false)
                            PhotoSyncApp.getAppContext().sendBroadcast(deleteMediaIntent)
                        }
                    }
                    // move selected
                    15207 -> {
                        if (view.isEnabled) {
                            // Moving first asks for the destination through
                            // LocalFolderSelectionActivity.
                            moveAction()
                        }
                    }
                }
            }
        })

        builder.build().show()
    }

    /**
     * Network part of onResume, run on the IO dispatcher: the local web server is bound again
     * (binding is skipped while it still runs), so computers and phones can send to the app and,
     * with web sharing switched on, browsers can reach it once it is back on screen.
     */
    private fun onResumeNetworkTask(activity: FragmentActivity) {
        if (!activity.isFinishing) {
            PhotoSyncApp.startWebServer()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Records the topmost activity before super.onResume, then picks one content action, hands
     * running transfers back to their HUD, restarts the web server on the IO dispatcher and may
     * ask for a store review. On Android 11 and newer in the foreground, missing media management
     * access also clears deletion marks by broadcast.
     */
    override fun onResume() {
        activity?.let {
            PhotoSyncApp.topMostActivity = it
        }
        super.onResume()
        
        activity?.let {
			// An empty adapter always forces a reload, whatever the flag says.
			var needsRefresh = PhotoSyncApp.isRefreshNeeded
			val needsRedraw = PhotoSyncApp.isRedrawNeeded

			adapter?.entries?.let {
			    if (it.isEmpty()) {
                    needsRefresh = true
                }
            }

			// Both flags are cleared before acting, so a broadcast during the work can set them
			// anew.
			PhotoSyncApp.redrawNeeded = false
            PhotoSyncApp.setRefreshNeeded(false)

            // Priority order: a pending receive bucket or media store update wins and rescans;
            // otherwise a reload; otherwise only a redraw.
            if (PhotoSyncApp.getReceiveBucket() != null || PhotoSyncPrefs.isMediaStoreUpdateNeeded) {
                showRefreshStatus()
                VisualMediaStore.rescan()
                hideRefreshStatus()
            } else if (needsRefresh) {
                this.refresh()
            } else if (needsRedraw) {
                val intentRedraw = Intent("com.elsavo.photosync.redraw")
                PhotoSyncApp.getAppContext().sendBroadcast(intentRedraw)
            }

            // use this chance to check if there is an autotransfer running and needs
            // to be picked up by the Autotransfer HUD
            if (AutotransferManager.runningAutotransfer != null) {
                // An autotransfer is running: its HUD reopens only while sending is active.
                if (PhotoSyncApp.isSending) {
                    val sendIntent = Intent(it, HUDSending::class.java)
                    sendIntent.putExtra("wakefromautotransfer", true)
                    startActivity(sendIntent)
                }
            } else {
                // Check if there is an independent transfer running that needs to be picked up
                if (PhotoSyncApp.isSending && PhotoSyncApp.sendManager != null) {
                    // A transfer started outside autotransfer is handed back to its HUD with the
                    // sending service's title.
                    PhotoSyncApp.sendManager?.let { sendManager->

                        val sendIntent = Intent(it, HUDSending::class.java)
                        sendIntent.putExtra("restoreBackgroundTransfer", true)
                        sendIntent.putExtra("service", sendManager.sendService.title)
                        startActivity(sendIntent)
                    }
                }
            }

            networkScope.launch {
                onResumeNetworkTask(it)
            }

            // Check if we need to start the in-app review
            uiScope.launch {
                // The review is requested once, after at least 4 successful transfers; the flag is
                // cleared before the request so it is not repeated.
                if (PhotoSyncPrefs.checkForSuccessfulTransfers() && PhotoSyncPrefs.successfulTransfers >= 4) {
                    PhotoSyncPrefs.setCheckForSuccessfulTransfers(false)

                    this@AlbumContentFragment.activity?.let {
                        val manager = ReviewManagerFactory.create(it);
                        val request = manager.requestReviewFlow();
                        // A failed request shows nothing, and the flow's own completion result is
                        // ignored.
                        request.addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // We got the ReviewInfo object
                                val reviewInfo = task.result
                                val flow = manager.launchReviewFlow(it, reviewInfo)
                                flow.addOnCompleteListener { _ ->
                                }
                            }
                        }
                    }
                }
            }
		}

        // On R and newer, in the foreground and without media management access, broadcast to remove the Marked for Deletion flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Foreground.isForeground() && !PhotoSyncApp.mediaManagementAvailable) {
            val removeFlagsIntent = Intent("com.elsavo.photosync.removemarkedfordeletion")
            PhotoSyncApp.getAppContext().sendBroadcast(removeFlagsIntent)
        }
    }

    /**
     * Asks before deleting. When a selected item is write protected, a warning leads through
     * changeWritePermissionResultContract to the folder picker; otherwise the confirmation counts
     * 1 for a single-item delete or the selection size, so 3 items pick the plural message with 3,
     * and deleteMediaFilesResultContract handles the answer.
     */
    internal fun deleteMessage()
    {
        if(this.activity != null)
        {
            if(Selections.writeProtectedItemExists())
            {
                val bundle = Bundle()
                bundle.putString("ttitle", R.string.warning.resourceTranslation())
                bundle.putString("tmessage", R.string.external_sd_access_delete_description.resourceTranslation())
                bundle.putString("tpositive", R.string.change.resourceTranslation())
                bundle.putString("tnegative", R.string.cancel.resourceTranslation())
                bundle.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(changeWritePermissionResultContract, bundle)
            }
            else
            {
                val numItems = if (delete_singleitem) 1 else Selections.size()

                val bundle = Bundle()
                bundle.putString("ttitle", R.string.delete_media_files.resourceTranslation())
                val messageDelete = String.format(resources.getQuantityString(R.plurals.delete_media_files_message, numItems), numItems)
                bundle.putString("tmessage", messageDelete)
                bundle.putString("tpositive", R.string.yes.resourceTranslation())
                bundle.putString("tnegative", R.string.no.resourceTranslation())
                bundle.putInt("dialogtype", 0)

                activity?.startAlertDialogFor(deleteMediaFilesResultContract, bundle)
            }
        }
    }

    /**
     * The chosen folder reaches startMoveProcess through localFolderSelectionContract.
     */
    protected fun moveAction() {
        val bundle = Bundle()
        activity?.let {
            it.startTabletAwareActivity(LocalFolderSelectionActivity::class.java, localFolderSelectionContract, bundle)
        }
    }

    /**
     * Rewrites the status line on request.
     */
    private inner class AlbumStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            setAlbumStatus()
        }
    }

    /**
     * Opens the url extra in a Custom Tab; a missing url or activity does nothing.
     */
    private inner class OpenWebReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val url = intent?.getStringExtra("url") ?: return
            val activity = activity ?: return
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

    /**
     * Shows a snackbar with the number of receive errors when the count extra is above 0; its
     * cancel action only dismisses it.
     */
    private inner class ReceiveErrorsReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            val errors = intent?.getIntExtra("transfer errors", 0) ?: 0
            if (errors > 0) {
                Snackbar.make(
                    recyclerView!!,
                    java.lang.String.format(
                        resources.getQuantityString(R.plurals.receive_error, errors),
                        errors
                    ),
                    Snackbar.LENGTH_LONG
                ).setAction(resources.getText(R.string.cancel)) { }.show()
            }
        }
    }

    /**
     * Shortcut entry point for receiving, with service and configuration ids from the extras. The
     * Camera service opens the camera by broadcast; any other service becomes active with its
     * configuration and the remote browser opens, in gallery mode when the service is not folder
     * based. An unknown service id does nothing.
     */
    private inner class ReceiveCalledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val service = intent.getLongExtra("shortcut_service", -1L)
            val serviceConf = intent.getLongExtra("shortcut_serviceconf", -1L)
            val _service = AppPreferences.serviceWithId(service)
            if (_service != null) {
                if (_service.title == "Camera") {
                    val localBroadcastManager = Intent("com.elsavo.photosync.opencamera-broadcast")
                    PhotoSyncApp.appContext.sendBroadcast(localBroadcastManager)
                } else {
                    val _serviceConfiguration = AppPreferences.configurationForService(_service, serviceConf)
                    PhotoSyncApp.setActiveService(_service)
                    PhotoSyncApp.setActiveServiceConfiguration(_serviceConfiguration)
                    val localBroadcastManager =
                        Intent("com.elsavo.photosync.remotebrowser-broadcast")
                    if (!_service.isFolderBased) {
                        localBroadcastManager.putExtra("gallery", "1")
                    }
                    PhotoSyncApp.appContext.sendBroadcast(localBroadcastManager)
                }
            }
        }
    }

    /**
     * Starts HUDMediaProgress with operation 100 and the destination folder's name and id from the
     * broadcast.
     */
    private inner class MoveSelectedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val newIntent = Intent(activity, HUDMediaProgress::class.java)
            newIntent.putExtra(
                "operation",
                100
            ) // operation 100 = move
            newIntent.putExtra("bucket_name", intent?.getStringExtra("bucket_name"))
            newIntent.putExtra("bucket_id", intent?.getStringExtra("bucket_id"))
            startActivity(newIntent)
        }
    }

    /**
     * Same as MoveSelectedReceiver, with operation 200.
     */
    private inner class CopySelectedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val newIntent = Intent(activity, HUDMediaProgress::class.java)
            newIntent.putExtra(
                "operation",
                200
            ) // operation 200 = copy
            newIntent.putExtra("bucket_name", intent?.getStringExtra("bucket_name"))
            newIntent.putExtra("bucket_id", intent?.getStringExtra("bucket_id"))
            startActivity(newIntent)
        }
    }

    /**
     * Reloads the album through refresh.
     */
    private inner class ContentRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }

    /**
     * Runs the same quick transfer as a long tap on the sync button.
     */
    private inner class QuickTransferCalledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            longClickHandler()
        }
    }

    /**
     * Opens the receive-info HUD for the service id in the extra; 0 is used when it is missing,
     * and an unknown id does nothing.
     */
    private inner class OpenReceiveInfoReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val serviceId = intent.getLongExtra("service", 0)
            val service = AppPreferences.serviceWithId(serviceId)
            if (service != null) {
                openHUDReceiveInfo(service)
            }
        }
    }

    /**
     * Reopens the files configuration in settings with the configuration id, -1 when missing, and
     * the destination folder from the extras.
     */
    private inner class OpenFilesConfigReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            val srcCommunicationHandler = intent.getLongExtra("appstart_reopen_files_configuration", -1L)
            val srcDestinationPath = intent.getStringExtra("appstart_reopen_files_destination_folder")
            Log.d(PhotoSyncMainActivity.TAG, "extra config: $srcCommunicationHandler, folder: $srcDestinationPath")
            Log.d(PhotoSyncMainActivity.TAG, "extra open preferences")
            val arguments = Bundle()
            arguments.putLong("appstart_reopen_files_configuration", srcCommunicationHandler)
            arguments.putString("appstart_reopen_files_destination_folder", srcDestinationPath)
            openPreferences(arguments)
        }
    }

    /**
     * Opens shortcut settings for the shortcut_id extra; an intent without extras is ignored.
     */
    private inner class ConfigureShortcutReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            val extras = intent?.extras
            if (extras == null) {
                return
            }
            val shortcutId = extras.getLong("shortcut_id", -1)

            openPreferencesToConfigureShortcut(shortcutId)
        }
    }

    /**
     * Opens the selection menu.
     */
    private inner class ContextMenuReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            openContextMenu()
        }
    }

    /**
     * Opens the camera when the camera service is valid, otherwise the feature level screen, told
     * whether the service is premium; without a camera service nothing happens.
     */
    private inner class CameraReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            val activity = activity ?: return
            val cameraService = AppPreferences.serviceWithName("camera")
            if (cameraService != null) {
                if (PhotoSyncPrefs.isValidService(cameraService)) {
                    val newIntent = Intent(activity, CameraActivity::class.java)
                    activity.startActivity(newIntent)
                } else {
                    val activity = this@AlbumContentFragment.activity
                    if (activity != null) {
                        val args = HashMap<String, Any>()
                        args["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(cameraService)
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity,
                            FeatureLevelActivity::class.java, args)
                    }
                }
            }
        }
    }

    /**
     * Rebinds the visible tiles without touching the status line.
     */
    private inner class ContentChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (adapter != null) {
                adapter!!.notifyItemRangeChanged(
                    firstVisibleItemPosition,
                    lastVisibleItemPosition - firstVisibleItemPosition + 1
                )
            }
        }
    }

    /**
     * Handles a cross transfer to crossTargetService before it is configured. A valid service
     * shows an authentication prompt whose texts are looked up by keys built from the lowercase
     * title, so "FilesService" gives filesservice_authentication_title; all but the one title
     * compared by equality also show their icon. An invalid service leads to the trial dialogs
     * with isRelease40, otherwise to the feature level screen.
     */
    private inner class CrossSendUnconfiguredServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val selectedCrossTargetService = PhotoSyncApp.crossTargetService

            if (selectedCrossTargetService != null) {
                if (PhotoSyncPrefs.isValidService(selectedCrossTargetService)) {
                    if (selectedCrossTargetService.title == "GooglePlus") {
                        val atitle: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_title",
                                    selectedCrossTargetService.title.lowercase(Locale.ROOT)
                                )
                            )
                        val amessage: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_text",
                                    selectedCrossTargetService.title.lowercase(Locale.ROOT)
                                )
                            )

                        val alertDialogArguments = Bundle()
                        alertDialogArguments.putString("ttitle", atitle)
                        alertDialogArguments.putString("tmessage", amessage)
                        alertDialogArguments.putString(
                            "tpositive",
                            R.string.ok.resourceTranslation()
                        )
                        alertDialogArguments.putString(
                            "tnegative",
                            R.string.cancel.resourceTranslation()
                        )
                        alertDialogArguments.putInt("dialogtype", 0)
                        val activity = activity
                        if (activity != null) {
                            activity.startAlertDialogFor(
                                authenticationCrossWithGooglePhotosResultContract,
                                alertDialogArguments
                            )
                        }
                    } else {
                        val atitle: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_title",
                                    selectedCrossTargetService.title.lowercase(Locale.ROOT)
                                )
                            )
                        val amessage: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_text",
                                    selectedCrossTargetService.title.lowercase(Locale.ROOT)
                                )
                            )

                        val alertDialogArguments = Bundle()
                        alertDialogArguments.putString("ttitle", atitle)
                        alertDialogArguments.putString("tmessage", amessage)
                        alertDialogArguments.putString(
                            "tpositive",
                            R.string.ok.resourceTranslation()
                        )
                        alertDialogArguments.putString(
                            "tnegative",
                            R.string.cancel.resourceTranslation()
                        )
                        alertDialogArguments.putInt("dialogtype", 0)
                        alertDialogArguments.putInt(
                            "iimage",
                            PhotoSyncPrefs.getServiceActionMenuIconResource(
                                selectedCrossTargetService
                            )
                        )
                        val activity = activity
                        if (activity != null) {
                            activity.startAlertDialogFor(
                                authenticationCrossWithServiceResultContract,
                                alertDialogArguments
                            )
                        }
                    }
                } else {
                    if (PhotoSyncPrefs.isRelease40) {
                        val appSKU = PhotoSyncPrefs.getSkuForService(selectedCrossTargetService)
                        if (appSKU != null) {
                            val activity = activity
                            if (activity != null) {
                                if (PhotoSyncPrefs.isExpiredTrial(appSKU)) {
                                    PhotoSyncPrefs.openTrialExpiredDialog(
                                        activity,
                                        appSKU,
                                        trialExpiredContract,
                                        false
                                    )
                                } else {
                                    PhotoSyncPrefs.showTrialMessage(
                                        appSKU,
                                        activity,
                                        trialCrossResultContract,
                                        false
                                    )
                                }
                            }
                        }
                    } else {
                        val activity = activity
                        if (activity != null) {
                            val args = HashMap<String, Any>()
                            args["request_upgrade_to_premium"] =
                                PhotoSyncPrefs.isPremiumService(selectedCrossTargetService)
                            PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity,
                                FeatureLevelActivity::class.java, args)
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the web browser access dialog; its result resets connectionInfoEstablished on codes 10
     * and 11.
     */
    private inner class ConnectionEstablishedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val atitle: String = R.string.access_via_webbrowser.resourceTranslation()
            val amessage: String = R.string.webbrowser_text.resourceTranslation()
            val alertDialogArguments = Bundle()
            alertDialogArguments.putString("ttitle", atitle)
            alertDialogArguments.putString("tmessage", amessage)
            alertDialogArguments.putString("tpositive", R.string.done.resourceTranslation())
            alertDialogArguments.putInt("dialogtype", 3)
            val activity = activity
            if (activity != null) {
                activity.startAlertDialogFor(
                    connectionEstablishedResultContract,
                    alertDialogArguments
                )
            }
        }
    }

    /**
     * Copies title, message, negative text and dialog type from the extras and shows the error on
     * the main scope; an intent without extras is ignored.
     */
    internal inner class LocalErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val extras = intent?.extras
            if (extras != null) {
                // build arguments
                val arguments = Bundle()
                arguments.putString("ttitle", extras.getString("ttitle"))
                arguments.putString("tmessage", extras.getString("tmessage"))
                arguments.putString("tnegative", extras.getString("tnegative"))
                arguments.putInt("dialogtype", extras.getInt("dialogtype"))

                this@AlbumContentFragment.uiScope.launch {
                    localErrorReceiverOnReceive(arguments) }

            }
        }
    }

    /**
     * Deletes the queued URIs when DeleteHelper has any, and only on Android 11 and newer, since
     * deleteMediaObjects relies on the MediaStore request APIs added there.
     */
    private inner class DeleteMediaFilesQueuedForDeletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (DeleteHelper.getHasItemsToDelete()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    deleteMediaObjects(DeleteHelper.mediaFilesToDelete)
                }
            }
        }
    }

    /**
     * Opens the expert settings fragment at the external root preference, using the key
     * EXTRA_SHOW_FRAGMENT holds, floating on tablets.
     */
    private inner class GrantWritePermissionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val arguments = Bundle()
            arguments.putString(
                ":android:show_fragment",
                "com.elsavo.photosync.settings.fragments.ExpertSettingsFragment"
            )
            arguments.putString(
                "OPEN_PREFERENCE",
                "pref_key_external_root"
            )
            if (!PhotoSyncApp.isTablet()) {
                val activity = activity
                if (activity != null) {
                    activity.startActivityFor(
                        SettingsActivity::class.java,
                        startSettingsContract,
                        arguments
                    )
                }
            } else {
                val activity = activity
                if (activity != null) {
                    activity.startFloatingActivityFor(
                        SettingsActivity::class.java,
                        arguments,
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                }
            }
        }
    }

    /**
     * Hands the delete request to deleteMediaReceiverOnReceive on the Default dispatcher of
     * GlobalScope, outside this fragment's own scopes.
     */
    inner class DeleteMediaReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            GlobalScope.launch(Dispatchers.Default) {
                deleteMediaReceiverOnReceive(intent)
            }
        }
    }

    /**
     * Hides the refresh indicator through hideRefreshReceiverOnReceive on the Default dispatcher.
     */
    inner class HideRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            defaultScope.launch {
                hideRefreshReceiverOnReceive()
            }
        }
    }

    /**
     * Instance members take precedence over companion members, so inside this class TAG resolves
     * to this canonical class name rather than the companion's short "AlbumContentFragment".
     */
    private val TAG = AlbumContentFragment::class.java.canonicalName

    /**
     * Rebinds the visible tiles and status line; the select-all thread and onResume send this
     * broadcast.
     */
    private inner class RedrawReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            redraw()
        }
    }

    /**
     * Opens the remote browser for the active service. The gallery extra is stored for
     * startRemoteBrowser; one specific title goes to remoteBrowserDetection on the main scope and
     * Camera opens the camera instead. With a configuration, the client-side encryption status
     * decides: 1 and 2 require biometrics or a passcode first, 0 and any other value browse at
     * once. Without a configuration nothing opens.
     */
    inner class RemoteBrowserReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val service = PhotoSyncApp.getActiveService()
            if (service != null) {
                val gallery = intent?.getStringExtra("gallery")
                if (gallery != null) {
                    openRemoteGallery = gallery
                } else {
                    openRemoteGallery = ""
                }
                if (service.title == "Transcend") {
                    uiScope.launch {
                        remoteBrowserDetection(intent)
                    }
                    return
                } else if (service.title.equals("Camera")) {
                    val openCameraIntent = Intent("com.elsavo.photosync.opencamera-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(openCameraIntent)
                    return
                }
                val serviceConfig = PhotoSyncApp.getActiveServiceConfiguration()
                if (serviceConfig != null) {
                    // The configuration also becomes the settings target before any prompt.
                    PhotoSyncApp.setSettingsServiceConfiguration(serviceConfig)
                    val status = clientSideEncryptionStatus(serviceConfig)
                    when (status) {
                        0 -> {
                            startRemoteBrowser()
                        }
                        1 -> {
                            // Status 1 uses RCloneRemoteBrowserBiometricPromptCallback and status 2
                            // uses OpenSSLRemoteBrowserBiometricPromptCallback; otherwise both
                            // branches are the same except for the "config" extra.
                            if (useBiometrics(serviceConfig)) {
                                val mainExecutor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                                val biometricPrompt = BiometricPrompt(this@AlbumContentFragment,
                                    mainExecutor, RCloneRemoteBrowserBiometricPromptCallback(this@AlbumContentFragment))

                                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(resourceTranslation(R.string.biometric_login_for_photosync))
                                    .setSubtitle(resourceTranslation(R.string.please_authenticate_to_access_encryption_settings))
                                    .setNegativeButtonText(resourceTranslation(R.string.cancel))
                                    .build()

                                // The outcome of the prompt goes to the callback passed above,
                                // which receives this fragment.
                                biometricPrompt.authenticate(promptInfo)
                            } else {
                                activity?.let { activity ->
                                    val bundle = Bundle()
                                    bundle.putBoolean("simpletoolbar", true)
                                    bundle.putString("passcode", clientSideEncryptionPasscode(serviceConfig))
                                    bundle.putInt("mode", 5)
                                    // The passcode screen's result reaches enterPasscodeContract,
                                    // which opens the browser on a non-empty passcode.
                                    startTabletAwareActivity(activity, PasscodeActivity::class.java, enterPasscodeContract, bundle)
                                    return
                                }
                            }
                        }
                        2 -> {
                            if (useBiometrics(serviceConfig)) {
                                val mainExecutor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                                val biometricPrompt = BiometricPrompt(this@AlbumContentFragment,
                                    mainExecutor, OpenSSLRemoteBrowserBiometricPromptCallback(this@AlbumContentFragment))

                                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(resourceTranslation(R.string.biometric_login_for_photosync))
                                    .setSubtitle(resourceTranslation(R.string.please_authenticate_to_access_encryption_settings))
                                    .setNegativeButtonText(resourceTranslation(R.string.cancel))
                                    .build()

                                biometricPrompt.authenticate(promptInfo)
                            } else {
                                activity?.let { activity ->
                                    val bundle = Bundle()
                                    bundle.putBoolean("simpletoolbar", true)
                                    bundle.putLong("config", serviceConfig.id)
                                    bundle.putString("passcode", clientSideEncryptionPasscode(serviceConfig))
                                    bundle.putInt("mode", 5)
                                    startTabletAwareActivity(activity, PasscodeActivity::class.java, enterPasscodeContract, bundle)
                                    return
                                }
                            }
                        }
                        else -> {
                            startRemoteBrowser()
                        }
                    }
                }
            }
        }

    }

    /**
     * Deletes the URIs marked for deletion on Android 11 and newer; onResume sends this broadcast
     * when media management access is missing.
     */
    private inner class RemoveMarkedForDeletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val urisToRemove = AppPreferences.mediaObjectsMarkedForDeletion()
            if (urisToRemove.size > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                deleteMediaObjects(urisToRemove)
            }
        }
    }

    /**
     * Explains the exact-alarm permission; result code 10 opens the system screen through
     * exactAlarmsResultContract.
     */
    private inner class RequestExactAlarmPermissionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val bundle = Bundle()
            bundle.putString("ttitle", resourceTranslation(R.string.permission_request))
            val permissionRequestExactAlarms = String.format(resourceTranslation(R.string.permission_request_exact_alarms), PhotoSyncPrefs.appName())
            bundle.putString("tmessage", permissionRequestExactAlarms)
            bundle.putString("tpositive", resourceTranslation(R.string.ok))
            bundle.putInt("dialogtype", 0)
            activity?.let {
                startAlertDialogFor(it, exactAlarmsResultContract, bundle)
            }
        }
    }

    /**
     * Runs restrictionsReceiverOnReceive on the Default dispatcher when the platform reports
     * changed restrictions.
     */
    inner class RestrictionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            defaultScope.launch {
                restrictionsReceiverOnReceive()
            }
        }
    }

    /**
     * Handles a receive from the active service before it is configured; the guard drops
     * broadcasts while a prompt is open. A valid service sets the guard and shows the
     * authentication prompt, with its icon except for the one title compared by equality; an
     * invalid one leads to the trial dialogs with isRelease40, otherwise to the feature level
     * screen.
     */
    private inner class ReceiveUnconfiguredServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (receiveUnconfiguredActive == false) {
                val service = PhotoSyncApp.getActiveService()
                if (service != null) {
                    if (PhotoSyncPrefs.isValidService(service)) {
                        receiveUnconfiguredActive = true
                        val bundle = Bundle()
                        if (service.title == "GooglePlus") {
                            bundle.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", service.title.lowercase(
                                Locale.ROOT))))
                            bundle.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", service.title.lowercase(
                                Locale.ROOT))))
                            bundle.putString("tpositive", resourceTranslation(R.string.ok))
                            bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            bundle.putInt("dialogtype", 0)
                            activity?.let {
                                startAlertDialogFor(it, authenticationReceiveWithGooglePhotosResultContract, bundle)
                            }
                        } else {
                            bundle.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", service.title.lowercase(
                                Locale.ROOT))))
                            bundle.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", service.title.lowercase(
                                Locale.ROOT))))
                            bundle.putString("tpositive", resourceTranslation(R.string.ok))
                            bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            bundle.putInt("dialogtype", 0)
                            bundle.putInt("iimage", PhotoSyncPrefs.getServiceActionMenuIconResource(service))

                            activity?.let {
                                startAlertDialogFor(it, authenticationReceiveWithServiceResultContract, bundle)
                            }
                        }
                    }
                    else {
                        if (PhotoSyncPrefs.isRelease40) {
                            // For trials
                            val sku = PhotoSyncPrefs.getSkuForService(service)
                            if (sku != null) {
                                activity?.let {
                                    if (PhotoSyncPrefs.isExpiredTrial(sku)) {
                                        PhotoSyncPrefs.openTrialExpiredDialog(it, sku, trialExpiredContract, false)
                                    } else {
                                        PhotoSyncPrefs.showTrialMessage(sku, it, trialReceiveResultContract, false)
                                    }
                                    return
                                }
                            }
                        }
                        else {
                            activity?.let {
                                val bundle = HashMap<String,Boolean>()
                                bundle.put("request_upgrade_to_premium", PhotoSyncPrefs.isPremiumService(service))
                                PhotoSyncPrefs.startDeviceAwareActivityWithTransition(it, FeatureLevelActivity::class.java, bundle)
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebinds the tile whose media store id is in the extra; -1, the default for a missing extra,
     * is ignored.
     */
    private inner class SelectionChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val mediaStoreId = it.getLongExtra("mediastoreid", -1L)
                if (mediaStoreId != -1L) {
                    adapter?.let { adapter ->
                        val position = adapter.positionOfItemWithId(mediaStoreId)
                        recyclerView?.isVerticalScrollBarEnabled = false
                        adapter.notifyItemRangeChanged(position, 1)
                    }
                }
            }
        }
    }

    // BroadCastReceiver for showing Quickstart Guide dialog //
    private inner class ShowQuickstartReceiver: BroadcastReceiver() {
        /**
         * Opens QuickStartActivity full screen through startQuickstartContract.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val param = Bundle()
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
        /**
         * Both view modes take the same steps: the title follows the mode and the visible tiles
         * are redrawn.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (PhotoSyncPrefs.getLocalViewMode() == 1) {
                setAlbumTitle()
                uiScope.launch {
                    redraw()
                }
            }
            else {
                setAlbumTitle()
                uiScope.launch {
                    redraw()
                }
            }
        }
    }

    // BroadCastReceiver for showing the new features dialog //
    private inner class ShowNewFeaturesReceiver: BroadcastReceiver() {
        /**
         * Posted to the recycler view so the screen opens after pending layout work; without a
         * recycler view nothing opens.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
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
        /**
         * Opens ActionMenu for shared content with a scene transition; its result reaches
         * showActionMenuContract, which redraws.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            activity?.let { activity ->
                val actionIntent = Intent(activity, ActionMenu::class.java)
                PhotoSyncApp.setActionMenuDownload(false)
                actionIntent.putExtra("orient", 0)
                actionIntent.putExtra("caller", "PhotoSync")
                actionIntent.putExtra("shared", true)
                showActionMenuContract.launch(actionIntent, ActivityOptionsCompat.makeSceneTransitionAnimation(activity))
            }
        }
    }

    // BroadCastReceiver for showing the receiving HUD //
    private inner class ShowReceivingHUDReceiver: BroadcastReceiver() {
        /**
         * Passes the TransferSettings extra on to HUDReceiving unchanged, even when it is null.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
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
        /**
         * Shows the countdown dialog; the transfer itself starts from its result.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            showAutotransferInfo()
        }
    }

    // BroadCastReceiver for showing the transfer-quality-choice dialog <Transfer Quality Choice HUD> //
    private inner class TransferQualityChoiceReceiver: BroadcastReceiver() {
        /**
         * Opens the quality HUD; its result code 10 continues with lowQualityChosen.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val param = Bundle()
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
        /**
         * Starts the send flow for the active service.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            startWebServiceTransfer()
        }
    }

    // BroadCastReceiver for showing the web service send HUD //
    private inner class StartWebServiceSendReceiver: BroadcastReceiver() {
        /**
         * The optional service title switches the active service before the HUD opens.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val serviceTitle = intent?.getStringExtra("service")
            startWebServiceSendHUD(serviceTitle)
        }
    }

    // Receivers for view settings //
    // BroadCastReceiver for setting view options //
    private inner class SetViewOptionReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            // A broadcast without the option is ignored.
            val option = intent.getStringExtra("pref_key_view_options") ?: return
            setViewOption(option)
        }
    }

    // BroadCastReceiver for setting the view filter //
    private inner class SetViewFilterReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as filter 0.
            val filter = intent?.getIntExtra("pref_key_view_filter", 0) ?: 0
            setViewFilter(filter)
        }
    }

    // BroadCastReceiver for setting sort order //
    private inner class SetViewOrderReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as order 4.
            val order = intent?.getIntExtra("pref_key_sort_order_value", 4) ?: 4
            setViewOrder(order)
        }
    }

    // BroadCastReceiver for setting grouping //
    private inner class SetGroupByReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as grouping 0, which selectGroupBy turns into subtype 0.
            val index = intent?.getIntExtra("pref_key_moments_view", 0) ?: 0
            setGroupBy(index)
        }
    }

    // BroadCastReceiver for re-laying out the grid after an aspect change //
    private inner class ViewAspectReceiver: BroadcastReceiver() {
        /**
         * The delayed transition animates the tiles into the sizes computed for the current grid
         * size.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerView?.let {
                TransitionManager.beginDelayedTransition(it)
                setRecyclerViewLayout(PhotoSyncPrefs.getGridSize())
            }
        }
    }

    // BroadCastReceiver for re-laying out the grid after a square setting change //
    private inner class ViewSquareReceiver: BroadcastReceiver() {
        /**
         * Same re-layout as ViewAspectReceiver.
         */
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
        /**
         * Opens the viewer only when both the bucket and item extras are present.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                val bucketId = it.getStringExtra("bucket")
                val itemId = it.getStringExtra("selected")
                if (bucketId != null && itemId != null) {
                    viewItem(bucketId, itemId)
                }
            }
        }
    }

    // BroadCastReceiver for scrolling the grid to the item currently shown in the viewer //
    internal inner class ViewerItemChangedReceiver: BroadcastReceiver() {
        /**
         * Position last scrolled to; ViewerItemScrollListener receives this receiver and can read
         * it.
         */
        var position: Int = -1
        /**
         * The scroll listener is added on the first broadcast only, so repeated broadcasts do not
         * stack listeners.
         */
        var listenerAdded = false
        var listener: RecyclerView.OnScrollListener = ViewerItemScrollListener(this)

        override fun onReceive(context: Context?, intent: Intent?) {
            recyclerView?.let {
                if (!listenerAdded) {
                    listenerAdded = true
                    it.addOnScrollListener(listener)
                }
                // The grid position is the viewer's position plus one, so a missing extra gives 1.
                position = (intent?.getIntExtra("position", 0) ?: 0) + 1
                val layoutManager = it.layoutManager
                // The item is scrolled to 20 px below the top of the grid.
                if (layoutManager != null) {
                    (layoutManager as GridLayoutManager).scrollToPositionWithOffset(position, 20)
                    // The view exists only when that position is already laid out; otherwise the
                    // thumbnail rectangle is not updated here.
                    val scrollView = layoutManager.findViewByPosition(position)
                    scrollView?.let { viewItem ->
                        val img = viewItem.findViewById<AppCompatImageView>(R.id.img)
                        img?.let { view ->
                            val locations = IntArray(2)
                            view.getLocationOnScreen(locations)
                            // Screen rectangle of the thumbnail, recorded for the viewer.
                            PhotoSyncApp.setCurrentlyViewedThumbnailRect(locations[0], locations[1], view.measuredWidth, view.measuredHeight)
                        }
                    }
                }
            }
        }
    }

    // BroadCastReceiver for triggering Device Search View //
    private inner class StartDeviceSearchReceiver: BroadcastReceiver() {
        /**
         * Opens HUDDeviceScanner for the service id in the extra, with the cross and receive
         * flags; an unknown id does nothing.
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

    // BroadCastReceiver for triggering USB Search View //
    private inner class StartUSBSearchReceiver: BroadcastReceiver() {
        /**
         * Same steps and the same HUDDeviceScanner as StartDeviceSearchReceiver.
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
        /**
         * Handles a send to the active service before it is configured; the guard drops broadcasts
         * while a prompt is open. A valid service sets the guard and shows the authentication
         * prompt, with its icon except for the one title compared by equality; otherwise
         * isRelease40 leads to the trial dialogs and other builds to the feature level screen.
         * Under isRelease40 a service with no SKU does nothing.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            if (sendUnconfiguredActive) return

            val currentService = PhotoSyncApp.getActiveService() ?: return
            if (PhotoSyncPrefs.isValidService(currentService)) {
                sendUnconfiguredActive = true
                if (currentService.title == "GooglePlus") {
                    val params = Bundle()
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
            else if (PhotoSyncPrefs.isRelease40) {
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
                    params["request_upgrade_to_premium"] = PhotoSyncPrefs.isPremiumService(currentService)
                    PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity, FeatureLevelActivity::class.java, params)
                }
            }
        }
    }
}
