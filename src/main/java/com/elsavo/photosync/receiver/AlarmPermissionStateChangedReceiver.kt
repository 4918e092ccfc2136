/*
 * Answers the system broadcast sent when the exact-alarm permission changes by posting an app
 * notification, formatted with the app name, if the stored autotransfer has transfertype 4 and
 * exact alarms can no longer be scheduled.
 */
package com.elsavo.photosync.receiver

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs

class AlarmPermissionStateChangedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent gives a null action here, so it is ignored like any other action.
        if (intent?.action == AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED) {
            val autotransfer = AppPreferences.getAutotransfer()
            if (autotransfer != null && autotransfer.transfertype == 4) {
                val canScheduleExactAlarms = PhotoSyncApp.canScheduleExactAlarms()
                // Only a lost permission posts a notification; a granted one does nothing.
                if (!canScheduleExactAlarms) {
                    NotificationHelper.sendAppNotification(String.format(R.string.permission_request_exact_alarms_notification.resourceTranslation(), PhotoSyncPrefs.appName()))
                }
            }
        }
    }
}
