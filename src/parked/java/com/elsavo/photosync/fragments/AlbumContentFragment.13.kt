package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startActivityFor
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startFloatingActivityFor
import com.elsavo.photosync.DeleteHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.HUDMediaProgress
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.camera.activities.CameraActivity
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.SettingsActivity
import java.util.Locale
import java.util.Observer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Broadcast receivers that react to intents by opening dialogs, activities and progress screens.
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    private inner class OpenWebReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Nothing opens without a url or when the fragment has no activity.
            val url = intent?.getStringExtra("url") ?: return
            val activity = activity ?: return
            val customTabsIntent = CustomTabsIntent.Builder().build()
            customTabsIntent.launchUrl(activity, Uri.parse(url))
        }
    }

    private inner class ReceiveErrorsReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent or a missing extra gives 0, so no snackbar is shown.
            val errors = intent?.getIntExtra("transfer errors", 0) ?: 0
            if (errors > 0) {
                // This asserts that the list view exists. The plural is chosen by the count, which
                // is then formatted into it. The action has an empty handler, so tapping it only
                // dismisses the bar.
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

    private inner class ReceiveCalledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // Both ids fall back to -1 when the extra is absent.
            val service = intent.getLongExtra("shortcut_service", -1L)
            val serviceConf = intent.getLongExtra("shortcut_serviceconf", -1L)
            val _service = AppPreferences.serviceWithId(service)
            if (_service != null) {
                // A service titled "Camera" opens the camera and leaves the active service
                // unchanged.
                if (_service.getTitle() == "Camera") {
                    val localBroadcastManager = Intent("com.elsavo.photosync.opencamera-broadcast")
                    PhotoSyncApp.appContext.sendBroadcast(localBroadcastManager)
                } else {
                    val _serviceConfiguration = AppPreferences.configurationForService(_service, serviceConf)
                    // The active service and configuration are set before the broadcast is sent,
                    // so whatever handles it sees this service as current.
                    PhotoSyncApp.setActiveService(_service)
                    PhotoSyncApp.setActiveServiceConfiguration(_serviceConfiguration)
                    val localBroadcastManager =
                        Intent("com.elsavo.photosync.remotebrowser-broadcast")
                    // "gallery" is added only for services that are not folder based.
                    if (!_service.isFolderBased()) {
                        localBroadcastManager.putExtra("gallery", "1")
                    }
                    PhotoSyncApp.appContext.sendBroadcast(localBroadcastManager)
                }
            }
        }
    }

    private inner class MoveSelectedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val newIntent = Intent(activity, HUDMediaProgress::class.java)
            // Operation code 100 tells HUDMediaProgress to move. The bucket extras pass through as
            // they are, and are null when absent.
            newIntent.putExtra(
                "operation",
                100
            ) // operation 100 = move
            newIntent.putExtra("bucket_name", intent?.getStringExtra("bucket_name"))
            newIntent.putExtra("bucket_id", intent?.getStringExtra("bucket_id"))
            startActivity(newIntent)
        }
    }

    private inner class CopySelectedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val newIntent = Intent(activity, HUDMediaProgress::class.java)
            // Operation code 200 tells HUDMediaProgress to copy. The bucket extras are forwarded
            // the same way as for a move.
            newIntent.putExtra(
                "operation",
                200
            ) // operation 200 = copy
            newIntent.putExtra("bucket_name", intent?.getStringExtra("bucket_name"))
            newIntent.putExtra("bucket_id", intent?.getStringExtra("bucket_id"))
            startActivity(newIntent)
        }
    }

    private inner class ContentRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            refresh()
        }
    }

    private inner class QuickTransferCalledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            longClickHandler()
        }
    }

    private inner class OpenReceiveInfoReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // The fallback here is 0, not -1 as in the other receivers. The HUD opens only if a
            // service matches.
            val serviceId = intent.getLongExtra("service", 0)
            val service = AppPreferences.serviceWithId(serviceId)
            if (service != null) {
                openHUDReceiveInfo(service)
            }
        }
    }

    private inner class OpenFilesConfigReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // The configuration id falls back to -1 and the folder may be null. Both are forwarded
            // under the same keys.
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

    private inner class ConfigureShortcutReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            val extras = intent?.extras
            if (extras == null) {
                return
            }
            // The id falls back to -1 when the extra is absent. An intent with no extras at all is
            // ignored.
            val shortcutId = extras.getLong("shortcut_id", -1)

            openPreferencesToConfigureShortcut(shortcutId)
        }
    }


    private inner class ContextMenuReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            openContextMenu()
        }
    }

    private inner class CameraReceiver : BroadcastReceiver() {
        public override fun onReceive(context: Context?, intent: Intent?) {
            val activity = activity ?: return
            val cameraService = AppPreferences.serviceWithName("camera")
            if (cameraService != null) {
                // A valid camera service opens the camera directly. Otherwise the feature level
                // screen opens, with the premium flag.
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

    companion object {
        val TAG: String = AlbumContentFragment::class.java.simpleName
    }

    /**
     * This stays null until assigned, and content-change broadcasts are skipped while it is null.
     */
    var adapter: AlbumContentAdapter? = null

    /**
     * This is nullable, but the error snackbar asserts it is set.
     */
    protected var recyclerView: RecyclerView? = null
    /**
     * With SupervisorJob, a failing child coroutine does not cancel the scope, so later launches
     * from other receivers still run.
     */
    private val defaultScope = CoroutineScope(
        Dispatchers.Default + SupervisorJob()
    )
    private val uiScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob()
    )
    private inner class ContentChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (adapter != null) {
                // The count is inclusive of both ends, so first 3 and last 7 rebind 5 rows. Only
                // rows on screen are refreshed; off-screen rows pick up changes when they are
                // bound again.
                adapter!!.notifyItemRangeChanged(
                    firstVisibleItemPosition,
                    lastVisibleItemPosition - firstVisibleItemPosition + 1
                )
            }
        }
    }

    private inner class CrossSendUnconfiguredServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val selectedCrossTargetService = PhotoSyncApp.crossTargetService

            if (selectedCrossTargetService != null) {
                if (PhotoSyncPrefs.isValidService(selectedCrossTargetService)) {
                    // The GooglePlus branch uses its own result contract and sends no icon. Every
                    // other service adds "iimage".
                    if (selectedCrossTargetService.getTitle() == "GooglePlus") {
                        // Locale.ROOT keeps the lowercasing independent of the device locale. A
                        // title "Camera" gives the key "camera_authentication_title".
                        val atitle: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_title",
                                    selectedCrossTargetService.getTitle().lowercase(Locale.ROOT)
                                )
                            )
                        val amessage: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_text",
                                    selectedCrossTargetService.getTitle().lowercase(Locale.ROOT)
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
                        // Type 0 shows both the ok and cancel buttons.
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
                                    selectedCrossTargetService.getTitle().lowercase(Locale.ROOT)
                                )
                            )
                        val amessage: String =
                            PhotoSyncPrefs.translateString(
                                String.format(
                                    "%1\$s_authentication_text",
                                    selectedCrossTargetService.getTitle().lowercase(Locale.ROOT)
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
                    // When a service is not valid, this flow looks up the SKU. If there is no SKU,
                    // nothing is shown. An expired trial opens the expired dialog; otherwise the
                    // trial message is shown.
                    if (PhotoSyncPrefs.isRelease40()) {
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
                        // Otherwise the feature level screen opens. The flag asks for an upgrade
                        // only when the service is premium.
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

    private inner class ConnectionEstablishedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val atitle: String = R.string.access_via_webbrowser.resourceTranslation()
            val amessage: String = R.string.webbrowser_text.resourceTranslation()
            val alertDialogArguments = Bundle()
            alertDialogArguments.putString("ttitle", atitle)
            alertDialogArguments.putString("tmessage", amessage)
            alertDialogArguments.putString("tpositive", R.string.done.resourceTranslation())
            // Type 3 gets only a positive button, unlike the type 0 dialogs, which also get a
            // negative one.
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

    internal inner class LocalErrorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            val extras = intent?.extras
            if (extras != null) {
                // build arguments
                val arguments = Bundle()
                // Only these four keys are copied. A missing string becomes null, and a missing
                // dialogtype becomes 0.
                arguments.putString("ttitle", extras.getString("ttitle"))
                arguments.putString("tmessage", extras.getString("tmessage"))
                arguments.putString("tnegative", extras.getString("tnegative"))
                arguments.putInt("dialogtype", extras.getInt("dialogtype"))

                // Dialog work is moved onto the main dispatcher. The bundle is built first, so the
                // coroutine never touches the incoming intent.
                this@AlbumContentFragment.uiScope.launch {
                    localErrorReceiverOnReceive(this@AlbumContentFragment, arguments) }

            }
        }
    }
    private inner class DeleteMediaFilesQueuedForDeletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (DeleteHelper.hasItemsToDelete) {
                // Deletion here needs API 30 (R) or later. On older versions this receiver leaves
                // the queued items untouched.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    deleteMediaObjects(DeleteHelper.mediaFilesToDelete)
                }
            }
        }
    }

    private inner class GrantWritePermissionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val arguments = Bundle()
            // This key tells SettingsActivity which fragment to show, and OPEN_PREFERENCE names
            // the preference to open inside it.
            arguments.putString(
                ":android:show_fragment",
                "com.elsavo.photosync.settings.fragments.ExpertSettingsFragment"
            )
            arguments.putString(
                "OPEN_PREFERENCE",
                "pref_key_external_root"
            )
            // On phones, settings start through startSettingsContract so a result comes back. On
            // tablets, it opens as a floating activity with fade animations and no result
            // contract.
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

    inner class DeleteMediaReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This runs in GlobalScope, not in this fragment's scopes, so it is not cancelled with
            // them and keeps a reference to the fragment until it finishes.
            GlobalScope.launch(Dispatchers.Default) {
                deleteMediaReceiverOnReceive(this@AlbumContentFragment, intent)
            }
        }
    }

    inner class HideRefreshReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // This runs on the background dispatcher and shares this fragment's scope.
            defaultScope.launch {
                hideRefreshReceiverOnReceive(this@AlbumContentFragment)
            }
        }
    }
}
