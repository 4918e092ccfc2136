package com.elsavo.photosync.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger

/**
 * If the device is rebooted and an app uses MediaStoreObserverService to constantly track changes to
 * the file system, this receiver enables the service and make it permanent.
 *
 */
class MediaStoreObserverBootReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = "MediaStoreObserverBootReceiver"
    }

    /**
     * Both actions do the same work; only the log text differs.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // When device boots or the app package is replaced, check the current Auto-transfer mode and restart and/or enable the MediaStoreObserver service as appropriate.
        if (intent != null && (intent.action == "android.intent.action.BOOT_COMPLETED" || intent.action == Intent.ACTION_MY_PACKAGE_REPLACED)) {
            if (intent.action == "android.intent.action.BOOT_COMPLETED") {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "Device boot completed, try to start media store observer permanently")
                Log.d(TAG, PhotoSyncApp.getLogInfo() + "Device boot completed, try to start media store observer permanently")
            } else {
                Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "PhotoSync package was replaced, try to start media store observer permanently")
                Log.d(TAG, PhotoSyncApp.getLogInfo() + "PhotoSync package was replaced, try to start media store observer permanently")
            }

            // Nothing is restarted when there is no active autotransfer.
            var autotransfer = PhotoSyncPrefs.getActiveAutotransfer()
            if (autotransfer != null) {
                // Type 0 reacts to media store changes, so its observer service has to run again
                // after a reboot or an app update.
                if (autotransfer.transfertype == 0) {
                    Logger.getLogger(TAG).debug(PhotoSyncApp.getLogInfo() + "Start media store observer service permanently on device boot")
                    PhotoSyncApp.startMediaStoreObserverServicePermanent()
                }
                // Checked separately from type 0. Any type that waits for Wi-Fi needs the
                // broadcast service running to see connection changes.
                if (autotransfer.requiresWifiConnection()) {
                    Logger.getLogger(TAG)
                        .debug(PhotoSyncApp.getLogInfo() + "Start broadcast monitoring service permanent after device boot to monitor Wi-Fi changes. Autotransfer type is " + autotransfer.transfertype)
                    PhotoSyncApp.startPhotoSyncBroadcastReceiverServicePermanent()
                }
            }
        }
    }
}
