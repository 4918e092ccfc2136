package com.elsavo.util

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.elsavo.photosync.PhotoSyncApp

object PowerUtil {

    /**
     * True while the device is plugged to a charger (AC, USB or wireless). Reads the sticky battery
     * broadcast, so no receiver stays registered.
     */
    val isConnected: Boolean
        get() {
            val batteryStatus: Intent = PhotoSyncApp.appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return false
            val plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
        }
}
