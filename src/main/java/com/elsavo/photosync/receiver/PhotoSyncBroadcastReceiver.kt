package com.elsavo.photosync.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.elsavo.android.Foreground
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import org.apache.log4j.Logger
import java.util.Date

/**
 * Receiver that is triggered by broadcasted android system events like charging and connection changes.
 */
class PhotoSyncBroadcastReceiver : BroadcastReceiver() {
    /**
     * Kept per receiver instance. It starts at 0, so the first Wi-Fi change this instance sees is
     * always handled.
     */
    var lastBroadcast: Long = 0

    companion object {
        const val EXTRA_ACTION: String = "EXTRA_ACTION"
        const val EXTRA_EXTRAS: String = "EXTRA_EXTRAS"
        private val TAG = "PhotoSyncBroadcastReceiver"
    }

    override fun onReceive(
        pContext: Context,
        pIntent: Intent
    ) {
        // Type 3 transfers start when a charger is connected.
        if (pIntent.action == Intent.ACTION_POWER_CONNECTED) {
            // Start an upload when the phone gets charged if auto transfer is set to the charger mode
            var autotransfer = PhotoSyncPrefs.getActiveAutotransfer()
            if (autotransfer != null && autotransfer.transfertype == 3) {
                AppPreferences.addAutotransferLogEntry(
                    1,
                    "Power connection trigger"
                )
                Logger.getLogger("Auto transfer").info(PhotoSyncApp.getLogInfo() + String.format(
                    "%1\$s: Device connected to charger", Foreground.foregroundIdentifier()))
                AutotransferManager.addFilesToAutoTransferQueue(3)
            }
        }
        if (pIntent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
            // Logged on every connectivity change, before the Wi-Fi check and the 5-second filter.
            AppPreferences.addAutotransferLogEntry(
                1,
                "Connection change trigger: Wifi is " + (if (PhotoSyncApp.isWifi) "on" else "off")
            )
            // Start an upload when the phone connects to the Wifi
            if (PhotoSyncApp.isWifi) {
                val currentTime = Date().time
                // For Wi-Fi events at T, T+2000 and T+6000 ms, the first and third are handled.
                // The window is measured from the last handled event, not the last received one.
                if (currentTime - lastBroadcast >= 5000) {
                    // Only handle a connection change if the last handled one happened at least 5 seconds ago
                    lastBroadcast = currentTime
                    Logger.getLogger("Auto transfer").info(PhotoSyncApp.getLogInfo() + String.format(
                        "%1\$s: Connection changed to Wi-Fi", Foreground.foregroundIdentifier()))

                    var autotransfer = PhotoSyncPrefs.getActiveAutotransfer()
                    // Only types 0 to 2 start on Wi-Fi. Type 3 starts from the charger and type 4
                    // from alarms.
                    if (autotransfer != null && (autotransfer.transfertype == 0 || autotransfer.transfertype == 1 || autotransfer.transfertype == 2)) {
                        // If we connect to Wifi, start transferring as soon as possible for these auto transfer types
                        AutotransferManager.addFilesToAutoTransferQueue(autotransfer.transfertype)
                    }
                }
            }
        }
    }
}
