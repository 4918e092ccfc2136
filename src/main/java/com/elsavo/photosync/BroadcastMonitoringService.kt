/*
 * Runs as a sticky foreground service. On creation it registers one PhotoSyncBroadcastReceiver
 * through ReceiverManager for connectivity changes and power connect and disconnect; on
 * destruction it unregisters it. The same receiver is registered under three filters with the same
 * actions: one without data, one with any MIME type and one with a list of URI schemes. Three are
 * needed because an IntentFilter that names a type or scheme matches only intents carrying such
 * data, while one naming neither matches only intents without data.
 */
package com.elsavo.photosync

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Binder
import android.os.IBinder
import androidx.core.app.ServiceCompat
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.receiver.PhotoSyncBroadcastReceiver
import com.elsavo.photosync.receiver.ReceiverManager
import org.apache.log4j.Logger

/**
 * This service's only purpose is to have a permanent running service,
 * which will make sure that the PhotoSync broadcast receivers are also always running
 * so that broadcasts like charging state and Internet connection changed notifications
 * can be received and acted upon
 */
class BroadcastMonitoringService : Service() {

    private val mBinder: IBinder = BroadcastMonitoringServiceBinder()
    /**
     * Start id of the latest onStartCommand, which onDestroy passes to stopSelfResult.
     */
    private var startid = 0

    override fun onCreate() {
        super.onCreate()

        Logger.getLogger(TAG).info("${PhotoSyncApp.logInfo}Started broadcast monitoring service for charge and network change notifications")

        // Start listening to connection and power changed broadcasts
        registerPhotoSyncBroadcastReceiver()
    }

    /**
     * Lets a client bound in the same process get the service instance directly.
     */
    inner class BroadcastMonitoringServiceBinder : Binder() {
        val service: BroadcastMonitoringService
            get() = this@BroadcastMonitoringService
    }

    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startid = startId
        try {
            val notificationBuilder = NotificationHelper.getNotification(resourceTranslation(R.string.app_name),
                    resourceTranslation(R.string.start_broadcast_monitoring_service),
                    "background")
            // Uses notification id 2001 with the data sync type; a failure here is only logged,
            // and START_STICKY is still returned so the system recreates the service after killing
            // it.
            ServiceCompat.startForeground(this, 2001, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            Logger.getLogger(TAG).error("${PhotoSyncApp.logInfo}${PhotoSyncApp.getExceptionMessage(e, "Error starting Broadcast Monitoring Service: ")}")
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopSelfResult(startid)
        try {
            // Any exception from unregistering is swallowed, so super.onDestroy still runs.
            ReceiverManager.unregisterReceiver(mAnyBroadcastReceiver)
        } catch (e: Exception) {
            // Errors not interesting
        }
        super.onDestroy()
    }

    private fun registerPhotoSyncBroadcastReceiver() {
        // One try covers all three registrations, so an exception in one skips those after it.
        try {
            registerBroadcastReceiverForActions()
            registerBroadcastReceiverForActionsWithDataType()
            registerBroadcastReceiverForActionsWithSchemes()
        } catch (e: Exception) {
            // Not interesting
        }
    }

    private fun registerBroadcastReceiverForActions() {
        val filter = IntentFilter()
        addAllKnownActions(filter)
        ReceiverManager.registerReceiver(mAnyBroadcastReceiver, filter)
    }

    private fun registerBroadcastReceiverForActionsWithDataType() {
        val filter = IntentFilter()
        filter.addDataType("*/*")
        addAllKnownActions(filter)
        ReceiverManager.registerReceiver(mAnyBroadcastReceiver, filter)
    }

    private fun registerBroadcastReceiverForActionsWithSchemes() {
        val filter = IntentFilter()
        filter.addDataScheme("package")
        filter.addDataScheme("file")
        filter.addDataScheme("geo")
        filter.addDataScheme("market")
        filter.addDataScheme("http")
        filter.addDataScheme("tel")
        filter.addDataScheme("mailto")
        filter.addDataScheme("about")
        filter.addDataScheme("https")
        filter.addDataScheme("ftps")
        filter.addDataScheme("ftp")
        filter.addDataScheme("javascript")
        addAllKnownActions(filter)
        ReceiverManager.registerReceiver(mAnyBroadcastReceiver, filter)
    }

    private fun addAllKnownActions(intentFilter: IntentFilter) {
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED)
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED)
    }

    /**
     * Initialized during construction, before onCreate uses it, even though it is declared after
     * the methods; the same instance is what onDestroy unregisters.
     */
    private var mAnyBroadcastReceiver: PhotoSyncBroadcastReceiver = PhotoSyncBroadcastReceiver()

    companion object {
        private const val TAG = "BroadcastMonitoringService"
    }
}
