package com.elsavo.photosync.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elsavo.extensions.clientSideEncryptionPasscode
import com.elsavo.extensions.clientSideEncryptionStatus
import com.elsavo.extensions.resourceTranslation
import com.elsavo.extensions.startAlertDialogFor
import com.elsavo.extensions.startTabletAwareActivity
import com.elsavo.extensions.useBiometrics
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.activities.FeatureLevelActivity
import com.elsavo.photosync.activities.PasscodeActivity
import com.elsavo.photosync.adapters.AlbumContentAdapter
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.HashMap
import java.util.Locale
import java.util.Observer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Fragment that reacts to app broadcasts: redraws, opening the remote browser, deleting marked
 * items, permission prompts, restrictions, unconfigured services and selection changes.
 */
class AlbumContentFragment : AlbumContentBaseFragment(), Observer, AlbumContentGridSettings {
    private val TAG = AlbumContentFragment::class.java.canonicalName
    private var recyclerView: RecyclerView? = null

    private var adapter: AlbumContentAdapter? = null
    /**
     * Background scope; restriction checks run here so they stay off the main thread.
     */
    private val defaultScope = CoroutineScope(Dispatchers.Default + CoroutineName(
        TAG + "_default_coroutine"
    ))
    /**
     * Main-thread scope for work that touches the UI, such as the Transcend remote browser.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + CoroutineName(
        TAG + "_ui_coroutine"
    ))
    private var openRemoteGallery: String? = null
    /**
     * While true, ReceiveUnconfiguredServiceReceiver ignores broadcasts, so repeated broadcasts
     * cannot stack authentication dialogs.
     */
    private var receiveUnconfiguredActive = false

    private inner class RedrawReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            redraw()
        }
    }

    inner class RemoteBrowserReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val service = PhotoSyncApp.getActiveService()
            if (service != null) {
                // A missing "gallery" extra becomes an empty string, so openRemoteGallery is
                // non-null after any broadcast that finds an active service.
                val gallery = intent?.getStringExtra("gallery")
                if (gallery != null) {
                    openRemoteGallery = gallery
                } else {
                    openRemoteGallery = ""
                }
                // Transcend and Camera return before the configuration and encryption checks
                // below, so neither sets the settings service configuration.
                if (service.getTitle() == "Transcend") {
                    uiScope.launch {
                        transcendRemoteBrowser(this@AlbumContentFragment, intent)
                    }
                    return
                } else if (service.getTitle().equals("Camera")) {
                    val openCameraIntent = Intent("com.elsavo.photosync.opencamera-broadcast")
                    PhotoSyncApp.getAppContext().sendBroadcast(openCameraIntent)
                    return
                }
                val serviceConfig = PhotoSyncApp.getActiveServiceConfiguration()
                if (serviceConfig != null) {
                    // Set before the encryption check so the passcode or biometric result handlers
                    // see this configuration.
                    PhotoSyncApp.setSettingsServiceConfiguration(serviceConfig)
                    val status = clientSideEncryptionStatus(serviceConfig)
                    // Status 1 and 2 require authentication before browsing; 0 and any other value
                    // open the browser directly.
                    when (status) {
                        0 -> {
                            startRemoteBrowser()
                        }
                        1 -> {
                            // Status 1 uses biometricPromptCallback and status 2 uses
                            // biometricPromptFallbackCallback; otherwise both branches are the
                            // same except for the "config" extra.
                            if (useBiometrics(serviceConfig)) {
                                // The callback runs on the main thread, so it can touch the
                                // fragment's UI.
                                val mainExecutor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                                val biometricPrompt = BiometricPrompt(this@AlbumContentFragment,
                                    mainExecutor, biometricPromptCallback(this@AlbumContentFragment))

                                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                                    .setTitle(resourceTranslation(R.string.biometric_login_for_photosync))
                                    .setSubtitle(resourceTranslation(R.string.please_authenticate_to_access_encryption_settings))
                                    .setNegativeButtonText(resourceTranslation(R.string.cancel))
                                    .build()

                                biometricPrompt.authenticate(promptInfo)
                            } else {
                                // With no attached activity, no passcode screen is started and the
                                // browser stays closed.
                                activity?.let { activity ->
                                    val bundle = Bundle()
                                    bundle.putBoolean("simpletoolbar", true)
                                    bundle.putString("passcode", clientSideEncryptionPasscode(serviceConfig))
                                    bundle.putInt("mode", 5)
                                    startTabletAwareActivity(activity, PasscodeActivity::class.java, enterPasscodeContract, bundle)
                                    return
                                }
                            }
                        }
                        2 -> {
                            if (useBiometrics(serviceConfig)) {
                                val mainExecutor = ContextCompat.getMainExecutor(PhotoSyncApp.getAppContext())
                                val biometricPrompt = BiometricPrompt(this@AlbumContentFragment,
                                    mainExecutor, biometricPromptFallbackCallback(this@AlbumContentFragment))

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
                                    // Only status 2 passes the configuration id to the passcode
                                    // screen.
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

    private inner class RemoveMarkedForDeletionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val urisToRemove = AppPreferences.mediaObjectsMarkedForDeletion()
            // Deletion runs only on Android 11 (API 30) and later. On older versions, or with an
            // empty list, the marked items are left as they are.
            if (urisToRemove.size > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                deleteMediaObjects(urisToRemove)
            }
        }
    }

    private inner class RequestExactAlarmPermissionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val bundle = Bundle()
            bundle.putString("ttitle", resourceTranslation(R.string.permission_request))
            // The app name fills the format argument of the permission text.
            val permissionRequestExactAlarms = String.format(resourceTranslation(R.string.permission_request_exact_alarms), PhotoSyncPrefs.appName())
            bundle.putString("tmessage", permissionRequestExactAlarms)
            bundle.putString("tpositive", resourceTranslation(R.string.ok))
            bundle.putInt("dialogtype", 0)
            activity?.let {
                startAlertDialogFor(it, exactAlarmsResultContract, bundle)
            }
        }
    }

    inner class RestrictionsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast returns at once; the restriction work finishes later on the default
            // dispatcher.
            defaultScope.launch {
                restrictionsReceiverOnReceive()
            }
        }
    }

    private inner class ReceiveUnconfiguredServiceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (receiveUnconfiguredActive == false) {
                val service = PhotoSyncApp.getActiveService()
                if (service != null) {
                    if (PhotoSyncPrefs.isValidService(service)) {
                        // Set before the dialog is started so a second broadcast arriving
                        // meanwhile is ignored.
                        receiveUnconfiguredActive = true
                        val bundle = Bundle()
                        // The GooglePlus dialog has no "iimage" icon; every other valid service
                        // shows its action-menu icon.
                        if (service.getTitle() == "GooglePlus") {
                            // Keys are built from the lowercased title, e.g. "Example" gives
                            // "example_authentication_title". Locale.ROOT keeps the key the same
                            // in every device locale.
                            bundle.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", service.getTitle().lowercase(
                                Locale.ROOT))))
                            bundle.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", service.getTitle().lowercase(
                                Locale.ROOT))))
                            bundle.putString("tpositive", resourceTranslation(R.string.ok))
                            bundle.putString("tnegative", resourceTranslation(R.string.cancel))
                            bundle.putInt("dialogtype", 0)
                            activity?.let {
                                startAlertDialogFor(it, authenticationReceiveWithGooglePhotosResultContract, bundle)
                            }
                        } else {
                            bundle.putString("ttitle", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_title", service.getTitle().lowercase(
                                Locale.ROOT))))
                            bundle.putString("tmessage", PhotoSyncPrefs.translateString(String.format("%1\$s_authentication_text", service.getTitle().lowercase(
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
                        // An invalid service leads to the trial flow or the feature-level screen.
                        // The release-4.0 path shows nothing when the service has no SKU or no
                        // activity is attached.
                        if (PhotoSyncPrefs.isRelease40()) {
                            // For trials
                            val sku = PhotoSyncPrefs.getSkuForService(service)
                            if (sku != null) {
                                activity?.let {
                                    // An expired trial opens the expiry dialog; an active trial
                                    // shows the trial message.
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
                                // Tells FeatureLevelActivity whether the service needs the premium
                                // tier.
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

    private inner class SelectionChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.let {
                // -1 marks a missing id, and such broadcasts are ignored.
                val mediaStoreId = it.getLongExtra("mediastoreid", -1L)
                if (mediaStoreId != -1L) {
                    getAdapter()?.let { adapter ->
                        val position = adapter.positionOfItemWithId(mediaStoreId)
                        getRecyclerView()?.isVerticalScrollBarEnabled = false
                        // Only the changed cell is rebound, not the whole grid.
                        adapter.notifyItemRangeChanged(position, 1)
                    }
                }
            }
        }
    }
}
