package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.elsavo.android.Foreground
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.media.MediaBucket
import com.elsavo.photosync.widgets.AlbumContentGridItemDecoration
import java.util.Observer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineScope

/**
 * As a java.util.Observer, update() runs synchronously on whatever thread calls notifyObservers,
 * which need not be the main thread.
 */
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {

    companion object {
        /**
         * These three values stand for distinct animation states and must stay distinct; NONE is
         * 0.
         */
        private const val CURRENT_ANIMATION_HIDE = 2
        private const val CURRENT_ANIMATION_NONE = 0
        private const val CURRENT_ANIMATION_SHOW = 1
        /**
         * Public, so other classes can use this string as an Intent extra key. Whatever reads the
         * extra must use exactly the same string.
         */
        const val EXTRA_SHOW_FRAGMENT = ":android:show_fragment"
        val TAG: String = "AlbumContentFragment"
        /**
         * Created once for the class, so every instance of this fragment, including ones recreated
         * after a configuration change, shares this one background thread. Scheduled tasks run one
         * at a time, off the main thread, so any view work they do must be posted back to the UI
         * thread.
         */
        private val delayedWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    }

    internal lateinit var bucket: MediaBucket
    private lateinit var adapter: AlbumContentAdapter
    /**
     * Nullable rather than lateinit, so every use must handle the case where it has not been set.
     */
    private var recyclerView: RecyclerView? = null
    private var gridItemDecoration: AlbumContentGridItemDecoration? = null
    private var multiselectionSnackbar: Snackbar? = null
    private var isShowing = false
    private var imageSizeDP = 0
    private var multiSelection = false
    private var gridIsMoments = false
    private var gonetobackground: Long = 0

    // Notification of permission stuff
    private var showNotificationAccess = false
    private var isCheckingForNotificationAccess = false
    private var notificationAccessWasNotGrantedByUser = 0
    private var showLocationAccess = false
    private var showBackgroundLocationAccess = false

    private var isCheckingForWritePermissions = false

    private var permissionRequestRequired = false
    private var openRemoteGallery: String? = null

    /**
     * Scoped to the host activity, so this state survives recreation of the fragment and is shared
     * with other fragments of the same activity. It may be read only while the fragment is
     * attached; reading it earlier throws.
     */
    private val viewModel: AlbumContentViewModel by activityViewModels()
    /**
     * The Activity Result API requires every launcher here to be registered before the fragment
     * reaches the CREATED state. Reading any lateinit launcher before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var startCaptionChangeActivityContract: ActivityResultLauncher<Intent>

    lateinit var authenticationWithServiceResultContract: ActivityResultLauncher<Intent>
    lateinit var authenticationCrossWithServiceResultContract: ActivityResultLauncher<Intent>
    lateinit var authenticationReceiveWithServiceResultContract: ActivityResultLauncher<Intent>
    lateinit var authenticationWithGooglePhotosResultContract: ActivityResultLauncher<Intent>
    lateinit var authenticationCrossWithGooglePhotosResultContract: ActivityResultLauncher<Intent>
    lateinit var authenticationReceiveWithGooglePhotosResultContract: ActivityResultLauncher<Intent>
    lateinit var localFolderSelectionContract: ActivityResultLauncher<Intent>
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
    private lateinit var selectBeforeTransferContract: ActivityResultLauncher<Intent>
    lateinit var startQuickstartContract: ActivityResultLauncher<Intent>
    lateinit var startNewFeaturesContract: ActivityResultLauncher<Intent>
    lateinit var trialExpiredContract: ActivityResultLauncher<Intent>
    lateinit var adUpgradeResultContract: ActivityResultLauncher<Intent>
    private lateinit var startSettingsContract: ActivityResultLauncher<Intent>
    lateinit var connectionEstablishedResultContract: ActivityResultLauncher<Intent>
    private var splitViewExpanded = false
    lateinit var enterPasscodeContract: ActivityResultLauncher<Intent>
    lateinit var exactAlarmsResultContract: ActivityResultLauncher<Intent>
    lateinit var emptyResultContract: ActivityResultLauncher<Intent>
    internal lateinit var syncButton: ImageButton
    internal var receiveUnconfiguredActive = false
    internal var sendUnconfiguredActive = false
    internal var delete_singleitem = false
    internal var deletePositionStart = 0
    internal var deletePositionEnd = 0

    /**
     * Has no default value, so it must be assigned before any read, or the read throws.
     */
    internal lateinit var delete_singleitemid: String
    private lateinit var lastSKU: String
    /**
     * Starts at -1, which is never a valid RecyclerView adapter position.
     */
    private var multiSelectionStart = -1
    /**
     * Launched with an array of permission names; the result reports each name separately.
     */
    private lateinit var locationPermissionContract: ActivityResultLauncher<Array<String>>
    private var localMoveBucket: MediaBucket? = null
    private var noPermissionsGrantedView: View? = null
    private var noMediaFoundView: View? = null
    private lateinit var startSettingsConfigurationContract: ActivityResultLauncher<Intent>
    private lateinit var startCrossTransferSettingsConfigurationContract: ActivityResultLauncher<Intent>
    private lateinit var startReceivingSettingsConfigurationContract: ActivityResultLauncher<Intent>
    private lateinit var startSelectBeforeTransferContract: ActivityResultLauncher<Intent>
    /**
     * Takes an IntentSenderRequest rather than an Intent, because the result comes from launching
     * an IntentSender.
     */
    private lateinit var trashMediaContract: ActivityResultLauncher<IntentSenderRequest>
    private lateinit var showActionMenuContract: ActivityResultLauncher<Intent>
    /**
     * Each receiver is lateinit, so it must be created before it is registered or unregistered;
     * touching one that was never assigned throws.
     */
    private lateinit var _requestExactAlarmPermissionReceiver: BroadcastReceiver
    private lateinit var _viewMediaItemReceiver: BroadcastReceiver
    private lateinit var _showReceivingHUDReceiver: BroadcastReceiver
    private lateinit var _openFilesConfigReceiver: BroadcastReceiver
    private lateinit var _startDeviceSearchReceiver: BroadcastReceiver
    private lateinit var _startUSBSearchReceiver: BroadcastReceiver
    private lateinit var _switchViewModeReceiver: BroadcastReceiver
    private lateinit var _showTransferErrorReceiver: BroadcastReceiver
    private lateinit var _openReceiveInfoReceiver: BroadcastReceiver
    private lateinit var _deleteMediaReceiver: BroadcastReceiver
    private lateinit var _browseFromComputerReceiver: BroadcastReceiver
    private lateinit var _showNewFeaturesReceiver: BroadcastReceiver
    private lateinit var _localErrorReceiver: BroadcastReceiver
    private lateinit var _zoomInReceiver: BroadcastReceiver
    private lateinit var _zoomOutReceiver: BroadcastReceiver
    private lateinit var _viewSquareReceiver: BroadcastReceiver
    private lateinit var _viewAspectReceiver: BroadcastReceiver
    private lateinit var _showQuickstartReceiver: BroadcastReceiver
    private lateinit var _cameraReceiver: BroadcastReceiver
    private lateinit var _selectionChangedReceiver: BroadcastReceiver
    private lateinit var _deleteQueuedMediaFilesReceiver: BroadcastReceiver
    private lateinit var _shareContentReceiver: BroadcastReceiver
    private lateinit var _configureShortcutReceiver: BroadcastReceiver
    private lateinit var _showRefreshReceiver: BroadcastReceiver
    private lateinit var _hideRefreshReceiver: BroadcastReceiver
    private lateinit var _removeMarkedForDeletion: BroadcastReceiver
    private lateinit var _receiveCalledReceiver: BroadcastReceiver
    private lateinit var _quicktransferCalledReceiver: BroadcastReceiver
    private lateinit var _viewerItemChangedReceiver: BroadcastReceiver
    private lateinit var _restrictionsReceiver: BroadcastReceiver
    private lateinit var _receiveErrorsReceiver: BroadcastReceiver
    private lateinit var _contentChangedReceiver: BroadcastReceiver
    private lateinit var _toggleViewOptionsReceiver: BroadcastReceiver
    private lateinit var _setViewFilterReceiver: BroadcastReceiver
    private lateinit var _setViewOrderReceiver: BroadcastReceiver
    private lateinit var _setGroupByReceiver: BroadcastReceiver
    private lateinit var _openContextMenuReceiver: BroadcastReceiver
    private lateinit var _contentRefreshReceiver: BroadcastReceiver
    private lateinit var _sendUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _startWebServiceTransferReceiver: BroadcastReceiver
    private lateinit var _connectionEstablishedReceiver: BroadcastReceiver
    private lateinit var _receiveUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _crossSendUnconfiguredServiceReceiver: BroadcastReceiver
    private lateinit var _remoteBrowserBroadcast: BroadcastReceiver
    private lateinit var _openWebBroadcast: BroadcastReceiver
    private lateinit var _albumStatusBroadcast: BroadcastReceiver
    private lateinit var _moveSelectedReceiver: BroadcastReceiver
    private lateinit var _copySelectedReceiver: BroadcastReceiver
    private lateinit var _redrawReceiver: BroadcastReceiver
    private lateinit var _startWebServiceSendReceiver: BroadcastReceiver
    private lateinit var _transferQualityChoiceReceiver: BroadcastReceiver
    private lateinit var _startAutotransferReceiver: BroadcastReceiver
    private lateinit var _grantWritePermissions: BroadcastReceiver


    /**
     * Not initialized here, so no coroutine may be launched on these scopes before they are
     * assigned.
     */
    private lateinit var networkScope: CoroutineScope
    private lateinit var defaultScope: CoroutineScope
    internal lateinit var uiScope: CoroutineScope

    internal var keepSelections: Boolean = false

    private var gridSpanSize: Int = 0
    private var foregroundListener: Foreground.Listener? = null

}
