package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.elsavo.android.Foreground
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.Selections
import com.elsavo.photosync.activities.CaptionChangeActivity
import com.elsavo.photosync.activities.FolderBrowserActivity
import com.elsavo.photosync.models.AlbumContentModel
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {

    /**
     * Cleared together with delete_singleitemid once a trash request succeeds.
     */
    internal var delete_singleitem = false
    private val lastSKU = ""
    internal var delete_singleitemid = ""
    private var showNotificationAccess = true
    private var showLocationAccess = true
    private var showBackgroundLocationAccess = true

    /**
     * Each receiver is an inner class holding a reference to this fragment. All are created once
     * per fragment instance.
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

    private var permissionRequestRequired = true
    private var openRemoteGallery = ""

    /**
     * IO for network work, Default for CPU-bound work, Main for view updates.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    internal val uiScope = CoroutineScope(Dispatchers.Main)

    private val viewModel: AlbumContentModel by viewModels()

    internal var keepSelections = true

    /**
     * Initial span count for the grid.
     */
    private var gridSpanSize = 4

    private var foregroundListener: Foreground.Listener = object : Foreground.Listener {
        override fun onBecameForeground() {
        }

        override fun onBecameBackground() {
        }
    }

    /**
     * Activity result contracts are registered as property initializers because registration must
     * happen before the fragment reaches STARTED.
     */
    private val startCaptionChangeActivityContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        }

    // the individual grant results are read but not acted upon
    private val locationPermissionContract =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->
            isGranted.entries.forEach {
                val isPermGranted = it.value
            }
        }

    /**
     * Only an OK result opens the web-service send HUD. A cancel leaves the screen as it was.
     */
    private val selectBeforeTransferContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                startWebServiceSendHUD()
            }
        }

    private val startSettingsContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
    }

    private val startSelectBeforeTransferContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val connectedServiceConfiguration = PhotoSyncApp.activeServiceConfiguration
                // Sends only when a configuration exists and its target folder is set. A cancelled
                // or empty folder choice ends the flow with no broadcast.
                if (connectedServiceConfiguration != null && connectedServiceConfiguration.targetFolder.isNotEmpty()) {
                    val intent = Intent("com.elsavo.photosync.webservice-send")
                    // The send is started by an app-wide broadcast, not a direct call, so whatever
                    // listens for this action handles it.
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                }
            }
        }

    private val startReceivingSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val connectedService = PhotoSyncApp.activeService
                if (connectedService != null) {
                    val intent = Intent("com.elsavo.photosync.remotebrowser-broadcast")
                    // Services that are not folder-based get the "gallery" flag so the remote
                    // browser shows galleries instead of folders.
                    if (!connectedService.isFolderBased) {
                        intent.putExtra("gallery", "1")
                    }
                    PhotoSyncApp.appContext.sendBroadcast(intent)
                }
            }
        }

    private val startCrossTransferSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled cross-transfer configuration sends nothing, so the cross transfer
                // does not continue.
                val intent = Intent("com.elsavo.photosync.continuecrosstransfer-broadcast")
                PhotoSyncApp.appContext.sendBroadcast(intent)
            }
        }

    private val startSettingsConfigurationContract =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val connectedServiceConfiguration = PhotoSyncApp.activeServiceConfiguration
                if (connectedServiceConfiguration != null) {
                    val connectedService = PhotoSyncApp.activeService
                    if (connectedService != null) {
                        // Captions are cleared before any of the three paths so none reuses
                        // captions from an earlier transfer.
                        PhotoSyncApp.captions = null
                        // Sends straight away only when the service needs no folder choice and
                        // already has a target folder. Otherwise the caption screen or folder
                        // browser runs first.
                        if (!connectedServiceConfiguration.selectFolder && connectedServiceConfiguration.targetFolder.isNotEmpty()) {
                            val intent = Intent("com.elsavo.photosync.webservice-send")
                            PhotoSyncApp.appContext.sendBroadcast(intent)
                        } else if(connectedService.captionChangeFragement!!.isNotEmpty()) {
                            val args = Bundle()
                            args.putString("fragment", connectedService.captionChangeFragement)
                            args.putBoolean("isTransfer", true)
                            args.putBoolean("isStartedForResult", true)
                            args.putBoolean("sendToUnconfiguredService", true)
                            // Both caption and folder screens report back through
                            // startSelectBeforeTransferContract, which performs the actual send.
                            activity?.startTabletAwareActivity(
                                CaptionChangeActivity::class.java,
                                startSelectBeforeTransferContract,
                                args
                            )
                        } else {
                            // show folder browser
                            val args = Bundle()
                            args.putString("fragment", connectedService.remoteFolderBrowserFragment)
                            // Same rule as the remote browser: non-folder-based services browse
                            // galleries.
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
     * Success and cancel both reset sending, the delete flags and trashingIsActive. On success,
     * with an activity still attached, selections and single-item delete state are cleared and the
     * grid refreshes before trashingIsActive drops.
     */
    private val trashMediaContract = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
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
     * Any result except code 7111 redraws the grid, unless a receive bucket is waiting to be
     * opened.
     */
    private val showActionMenuContract = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if(PhotoSyncApp.receiveBucket == null && result.resultCode != 7111){
            redraw()
        }
    }

    private inner class BrowseFromComputerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    /**
     * Runs at construction, before any view exists. A pending receive bucket wins over the startup
     * album and is set to null before its ID and name are copied, so it opens only once.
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
}
