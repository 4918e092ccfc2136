package com.elsavo.photosync.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.elsavo.android.Foreground
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.activities.AddOnPurchaseActivity
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.LocalFolderSelectionActivity
import com.elsavo.photosync.activities.PhotoSyncMainBaseActivity
import com.elsavo.photosync.activities.RemoteFileBrowserActivity
import com.elsavo.photosync.inapp.maintenance.TrialActivationListener
import com.elsavo.photosync.listeners.DeleteMediaFileListener
import com.elsavo.photosync.receiver.ReceiverManager
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Observer

import org.apache.log4j.Logger

/**
 * Album content screen fragment. In onCreate it registers its broadcast receivers with
 * ReceiverManager, plus one activity-result contract per screen it launches. Each contract reacts
 * only to the result codes named in its if or when.
 */
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {

    companion object {
        val TAG: String = AlbumContentFragment::class.java.simpleName
    }

    /**
     * When true, a confirmed delete removes only delete_singleitemid instead of the current
     * selection. Result code 11 of the delete dialog resets it.
     */
    private var delete_singleitem: Boolean = false
    private var deletePositionStart: Int = 0
    private var deletePositionEnd: Int = 0
    /**
     * The authentication results clear these flags. Code 11 of any non-cross authentication
     * contract clears both.
     */
    private var sendUnconfiguredActive: Boolean = false
    private var receiveUnconfiguredActive: Boolean = false
    private var delete_singleitemid: String? = null

    /**
     * Each receiver below is read in onCreate whenever an activity is attached. Every one must be
     * assigned before then, or onCreate throws UninitializedPropertyAccessException.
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
     * This must be assigned before onCreate runs, because onCreate passes it to
     * Foreground.addListener. Reading a lateinit property before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var foregroundListener: Foreground.Listener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Receivers are registered only while an activity is attached. Without one, onCreate still
        // registers all the result contracts below.
        if (activity != null) {
            Foreground.addListener(foregroundListener)

            // Global broadcast receiver
            var intentFilter = IntentFilter("com.elsavo.photosync.deletequeuedmediafiles-broadcast")
            // The check skips an instance ReceiverManager already reports as registered, so a
            // repeated onCreate with the same instance does not register it twice. Every block
            // below follows the same pattern.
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

        // The contracts are registered in onCreate because registerForActivityResult has to be
        // called before the fragment reaches STARTED. Unlike the receivers, they are registered
        // even when no activity is attached. This one ignores every result.
        setEmptyResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // do nothing
        })

        // The remote browser starts only for RESULT_OK with a non-null, non-empty passcode extra.
        // Anything else is ignored.
        setEnterPasscodeContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        // The folder name and ID extras may be null; they are passed to startMoveProcess
        // unchanged.
        setLocalFolderSelectionContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // activity result ok, start the move process
                val intent: Intent? = result.data
                if (intent != null) {
                    val localFolderName = intent.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_NAME)
                    val localFolderID = intent.getStringExtra(LocalFolderSelectionActivity.EXTRA_BUCKET_ID)
                    this.startMoveProcess(localFolderName, localFolderID)
                }
            }
        })

        // Result code 10 opens the system tree picker. Its outcome goes to the write permission
        // contract, which persists the grant.
        setChangeWritePermissionResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                this.getRequestWritePermissionContract().launch(intent)
            }
        })

        // Opens the remote file browser whatever the result code, including a cancel.
        setFirstFolderSelectionResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            startActivity(Intent(activity, RemoteFileBrowserActivity::class.java))
        })

        // Result code 10 activates a trial for the SKU of crossTargetService. Only a successful
        // activation shows trial info; start, end and failure are ignored. The receive and cross
        // trial contracts below repeat this exactly.
        setTrialResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), object : TrialActivationListener {
                        override fun trialActivationDidStart() {}
                        override fun trialActivationDidEnd() {}
                        override fun trialActivationDidSucceed() {
                            this@AlbumContentFragment.viewTrialInfo()
                        }
                        override fun trialActivationDidFail() {}
                    })
                }
            }
        })

        // Unlike the trial activation handlers, this one looks up the SKU through activeService,
        // not crossTargetService. A null service, SKU, URL or activity ends it silently.
        setTrialExpiredContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        setTrialReceiveResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), object : TrialActivationListener {
                        override fun trialActivationDidStart() {}
                        override fun trialActivationDidEnd() {}
                        override fun trialActivationDidSucceed() {
                            this@AlbumContentFragment.viewTrialInfo()
                        }
                        override fun trialActivationDidFail() {}
                    })
                }
            }
        })

        setTrialCrossResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    PhotoSyncPrefs.activateTrial(PhotoSyncPrefs.getSkuForService(service), object : TrialActivationListener {
                        override fun trialActivationDidStart() {}
                        override fun trialActivationDidEnd() {}
                        override fun trialActivationDidSucceed() {
                            this@AlbumContentFragment.viewTrialInfo()
                        }
                        override fun trialActivationDidFail() {}
                    })
                }
            }
        })

        // A persistable grant keeps read and write access to the chosen tree after the app
        // restarts. If activity is null the grant is skipped, but deleteMessage still runs. A
        // missing result intent or URI ends the handler without calling deleteMessage.
        setRequestWritePermissionContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        // Codes 10 and 11 both clear the established flag. Any other code leaves it unchanged.
        setConnectionEstablishedResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncApp.setConnectionInfoEstablished(false)
                }
                11 -> {
                    PhotoSyncApp.setConnectionInfoEstablished(false)
                }
            }
        })

        // Codes 10 and 13 both start autotransfer. Other codes do nothing.
        setAutotransferTimerResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    startAutotransfer()
                }
                13 -> {
                    startAutotransfer()
                }
            }
        })

        // Code 10 continues with low quality and 13 opens the feature level screen. Other codes do
        // nothing.
        setTransferQualityResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        // Codes 10 and 11 both store the confirmation, but only 10 continues with the send.
        setConfirmLowQualityResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                    this.startWebServiceSendProcessAfterProCheck()
                }
                11 -> {
                    PhotoSyncPrefs.setBoolPreference("pref_key_quality_settings_confirmation", true)
                }
            }
        })

        // Redraws on every result code.
        setHudSendingResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            this.redraw()
        })

        // Only result code 11 is handled. Any other code leaves the wake lock, the web server
        // announcement and the force flag as they are.
        setOpenReceiveInfoResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode != 11) {
                return@registerForActivityResult
            }
            PhotoSyncApp.disableWakeLock()
            // The web server stays announced if web sharing is enabled or it is set to stay
            // active; either one is enough.
            if (!PhotoSyncPrefs.isWebSharingEnabled() && !PhotoSyncPrefs.keepWebserverActive()) {
                // If web sharing is not enabled, unannounce
                PhotoSyncApp.unannounceWebServer()
            }
            // The force flag is cleared on every code 11 result, whether or not the server was
            // unannounced.
            PhotoSyncApp.setForceWebsharing(false)
        })

        // Result code 10 marks the app as sending before anything is deleted. The single-item path
        // deletes delete_singleitemid; otherwise the selected objects are deleted. On both paths
        // only fileDeleteDidFinish calls startWaitingHUD(false); fileDeleteDidFail does nothing.
        setDeleteMediaFilesResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    PhotoSyncApp.setSending(true)
                    if (delete_singleitem) {
                        PhotoSyncApp.deleteMediaObjectWithId(delete_singleitemid, object : DeleteMediaFileListener {
                            override fun fileDeleteDidFail() {}
                            override fun fileDeleteDidFinish() {
                                this@AlbumContentFragment.startWaitingHUD(false)
                            }
                        })
                    } else {
                        // Both positions are set to -1 before a multi-item delete starts.
                        deletePositionStart = -1
                        deletePositionEnd = -1
                        (activity as PhotoSyncMainBaseActivity?)?.startWaitingHUD()
                        PhotoSyncApp.deleteSelectedMediaObjects(object : DeleteMediaFileListener {
                            override fun fileDeleteDidFail() {}
                            override fun fileDeleteDidFinish() {
                                this@AlbumContentFragment.startWaitingHUD(false)
                            }
                        })
                    }
                }
                // Result code 11 clears the single-item state, so the next confirmed delete works
                // on the selection rather than an earlier item id.
                11 -> {
                    delete_singleitem = false
                    delete_singleitemid = ""
                }
            }
        })

        setExactAlarmsResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only from Android 12 (API 31), so
                // older versions skip the settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                        // The package URI opens the settings screen for this app rather than a
                        // list of all apps.
                        intent.data = Uri.parse("package:" + PhotoSyncApp.appContext.packageName)
                        this.startActivity(intent)
                    } catch (e: Exception) {
                        Logger.getLogger(TAG).error(PhotoSyncApp.getLogInfo() + PhotoSyncApp.getExceptionMessage(e, "Unable to open exact alarm permission screen: "))
                    }
                }
            }
        })

        // Result code 10 opens the add-on purchase screen when isRelease40 is set, and the feature
        // level screen otherwise.
        setAdUpgradeResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                if (activity != null) {
                    if (PhotoSyncPrefs.isRelease40) {
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity as Activity, AddOnPurchaseActivity::class.java, null)
                    } else {
                        PhotoSyncPrefs.startDeviceAwareActivityWithTransition(activity as Activity, FeatureLevelActivity::class.java, null)
                    }
                }
            }
        })

        // Code 10 clears only the send flag and opens preferences for activeService in sending
        // mode. Code 11 clears both the send and the receive flag.
        setAuthenticationWithGooglePhotosResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        // Same as the Google Photos variant, except that file services open their service
        // configuration instead of preferences.
        setAuthenticationWithServiceResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    sendUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        if (service.isFileService) {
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
        })

        // The cross variants use crossTargetService and act only on code 10. Neither unconfigured
        // flag is touched.
        setAuthenticationCrossWithGooglePhotosResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // open service preferences
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    this.openPreferences(service, "is_cross_sending")
                }
            }
        })

        setAuthenticationCrossWithServiceResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == 10) {
                // open service preferences
                val service = PhotoSyncApp.crossTargetService
                if (service != null) {
                    if (service.isFileService) {
                        this.openServiceConfiguration(service, "is_cross_sending")
                    } else {
                        this.openPreferences(service, "is_cross_sending")
                    }
                }
            }
        })

        // On code 10 the receive variant clears only the receive flag and opens preferences in
        // receiving mode. Code 11 clears both flags.
        setAuthenticationReceiveWithGooglePhotosResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
        })

        // Same as the receive Google Photos variant, except that file services open their service
        // configuration instead.
        setAuthenticationReceiveWithServiceResultContract(registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                10 -> {
                    // open service preferences
                    receiveUnconfiguredActive = false
                    val service = PhotoSyncApp.activeService
                    if (service != null) {
                        if (service.isFileService) {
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
        })
    }

}
