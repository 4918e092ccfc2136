/*
 * Decides when configured automatic photo transfers run and passes the queued files on to the
 * transfer code. A trigger calls addFilesToAutoTransferQueue with its type. After a purchase
 * query, that method checks entitlement, that no transfer is running, the enabled flag, that the
 * configured type matches and the network rules. It then refreshes the media store, queues new
 * files from the configured albums and starts a PeriodicTask whose body calls startAutoTransfer.
 * startAutoTransfer checks the same gates again under the object's lock, turns the queue into
 * media store ID strings, and either starts a send manager in the background or broadcasts to the
 * app in the foreground. autoTransferStateChanged registers geofences, alarms or receiver services
 * for the active type, while autoTransferTask and runningAutotransfer are the shared state that
 * stopAutoTransfer clears.
 */
package com.elsavo.photosync.autotransfer

import android.content.Intent
import com.elsavo.android.Foreground
import com.elsavo.extensions.logInfo
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PeriodicTask
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.geofencing.GeofenceManager
import com.elsavo.photosync.inapp.BillingHelper
import com.elsavo.photosync.inapp.InAppPurchasesQueryListener
import com.elsavo.photosync.receiver.AlarmReceiver
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import com.elsavo.photosync.settings.data.AutotransferAlbum
import com.elsavo.util.PowerUtil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.log4j.Logger

/**
 * Handles auto transfer functionality.
 */
object AutotransferManager {

    private val TAG = "AutotransferManager"

    /**
     * Every coroutine this object launches runs on this Default-dispatcher scope. It is internal,
     * so other code in the module can launch on it too.
     */
    internal val defaultScope = CoroutineScope(Dispatchers.Default)
    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Configuration currently being handed off. startAutoTransfer sets it before deciding how to
     * start. It is cleared by stopAutoTransfer, or when the app is in the foreground and starting
     * is limited to the background.
     */
    var runningAutotransfer: Autotransfer? = null
    /**
     * A null or stopped task means no autotransfer is scheduled, and only then does a scan create
     * a new one. stopAutoTransfer stops and clears it.
     */
    private var autoTransferTask: PeriodicTask? = null

    /**
     * Entry point for a trigger. autotransferType is the kind of event (new photo, Wi-Fi,
     * geofence, charging or schedule) and must equal the stored configuration's type. The method
     * returns at once and does all its work in coroutines, so callers get no result and learn
     * about stops only through notifications and logs.
     */
    fun addFilesToAutoTransferQueue(autotransferType: Int) {
        defaultScope.launch {
            // The entitlement flag is read only inside the result callback of the purchase query,
            // so nothing is queued until the billing helper has answered.
            PhotoSyncPrefs.billingHelper().queryPurchases(object: InAppPurchasesQueryListener {
                override fun onQueryError(error: Error) {
                    // A failed purchase query only logs. The trigger is dropped without a
                    // notification.
                    Logger.getLogger("Auto transfer").error(logInfo("Error when checking the autotransfer capability"))
                }

                override fun onQueryResult(helper: BillingHelper) {
                    // check if autotransfer is available
                    if (!PhotoSyncPrefs.isAutotransferAvailable) {
                        // Autotransfer is not purchased, can't execute it
                        NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_not_available))
                        Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_not_available)))
                        // Returns from onQueryResult before the lock is taken, ending this
                        // trigger.
                        return
                    }

                    // The object's monitor serializes these gate checks with startAutoTransfer and
                    // autoTransferStateChanged, which lock the same object. The file scan further
                    // down is launched as a separate coroutine, so it is not covered by this lock
                    // and takes it again only around the task check.
                    synchronized(this@AutotransferManager) {
                        Logger.getLogger("Auto transfer").debug(logInfo("look for auto transfer files"))
                        // check if a transfer is already running
                        if (PhotoSyncApp.isTransferring) {
                            // don't do autotransfer but just send a notification when something went wrong
                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_currently_transferring))
                            Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_currently_transferring)))
                            // While another transfer is running, the trigger is dropped rather
                            // than deferred, so its files are picked up only by a later trigger.
                            return@onQueryResult
                        }
                        Logger.getLogger("Auto transfer").debug(logInfo("app is not transferring"))

                        if (PhotoSyncPrefs.isAutoTransferEnabled) {
                            Logger.getLogger("Auto transfer").debug(logInfo("autotransfer is enabled"))
                            // A null configuration skips everything below and ends with the
                            // not-found notification.
                            val autotransfer = AppPreferences.getAutotransfer()
                            if (autotransfer != null) {
                                // A trigger of a different kind than the configured one is
                                // rejected. The notification names the trigger kind, not the
                                // configured kind. For example, a Wi-Fi event arriving while the
                                // configuration is set to schedule sends the wrong-type Wi-Fi
                                // message. A trigger value outside the five known kinds matches no
                                // branch and ends without any notification.
                                if (autotransfer.transfertype != autotransferType) {
                                    when (autotransferType) {
                                        Autotransfer.AUTOTRANFER_TYPE_WIFI -> {
                                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wrong_type_wifi))
                                            Logger.getLogger("Auto transfer").debug(
                                                logInfo(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wrong_type_wifi
                                                    )
                                                )
                                            )
                                        }

                                        Autotransfer.AUTOTRANFER_TYPE_GEOFENCE -> {
                                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wrong_type_geofence))
                                            Logger.getLogger("Auto transfer").debug(
                                                logInfo(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wrong_type_geofence
                                                    )
                                                )
                                            )
                                        }

                                        Autotransfer.AUTOTRANFER_TYPE_CHARGING -> {
                                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wrong_type_charging))
                                            Logger.getLogger("Auto transfer").debug(
                                                logInfo(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wrong_type_charging
                                                    )
                                                )
                                            )
                                        }

                                        Autotransfer.AUTOTRANFER_TYPE_SCHEDULE -> {
                                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wrong_type_schedule))
                                            Logger.getLogger("Auto transfer").debug(
                                                logInfo(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wrong_type_schedule
                                                    )
                                                )
                                            )
                                        }

                                        Autotransfer.AUTOTRANFER_TYPE_NEW -> {
                                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wrong_type_new))
                                            Logger.getLogger("Auto transfer").debug(
                                                logInfo(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wrong_type_new
                                                    )
                                                )
                                            )
                                        }
                                    }
                                } else {
                                    // From here on the trigger matches the configuration. Files
                                    // already queued stay in the queue, and new ones are added to
                                    // it; the size is only logged.
                                    Logger.getLogger("Auto transfer").debug(logInfo("${AppPreferences.getAutotransferQueue().size} files are already queued for autotransfer, let's add some more"))

                                    // This when only logs which trigger fired and does not affect
                                    // the flow.
                                    when (autotransferType) {
                                        Autotransfer.AUTOTRANFER_TYPE_NEW -> Logger.getLogger(
                                            "Auto transfer"
                                        ).debug(logInfo("Autotransfer when a new photo is taken"))
                                        Autotransfer.AUTOTRANFER_TYPE_WIFI -> Logger.getLogger(
                                            "Auto transfer"
                                        ).debug(logInfo("Autotransfer when a Wi-Fi network is reached"))
                                        Autotransfer.AUTOTRANFER_TYPE_GEOFENCE -> Logger.getLogger(
                                            "Auto transfer"
                                        ).debug(logInfo("Autotransfer when a location is reached"))
                                        Autotransfer.AUTOTRANFER_TYPE_CHARGING -> Logger.getLogger(
                                            "Auto transfer"
                                        ).debug(logInfo("Autotransfer when the device is plugged to a charger. Connected check: " + if (PowerUtil.isConnected) "connected" else "not connected"))
                                        Autotransfer.AUTOTRANFER_TYPE_SCHEDULE -> Logger.getLogger(
                                            "Auto transfer"
                                        ).debug(logInfo("Autotransfer on schedule"))
                                    }


                                    // check current Wi-Fi network
                                    if (autotransferType == Autotransfer.AUTOTRANFER_TYPE_WIFI) {
                                        // wifi SSID can be empty because of missing permissions. Do further checking
                                        if (PhotoSyncApp.getCurrentWifiSSID() == null) {
                                            // This is only logged. With an empty list of required
                                            // networks, the trigger still goes ahead without a
                                            // known SSID.
                                            Logger.getLogger("Auto transfer")
                                                .debug(logInfo("No Wi-Fi SSID found"))
                                        }

                                        // For Wi-Fi triggers the SSID rule is strict. An empty
                                        // required list accepts any network; otherwise an unknown
                                        // SSID or one outside the list ends the trigger. For
                                        // example, a required list of Home and Office with the
                                        // current SSID Cafe gives the not-found message filled
                                        // with Cafe and Home,Office.
                                        val wifiNetworks = autotransfer.requiredWifiNetworks()
                                        if (wifiNetworks.size > 0) {
                                            var currentWifiSSID = PhotoSyncApp.getCurrentWifiSSID()
                                            if (currentWifiSSID == null) {
                                                // wifi ssid cannot be determined, stop the transfer
                                                NotificationHelper.sendAutotransferNotification(
                                                    resourceTranslation(
                                                        R.string.notification_autotransfer_stopped_wifi_ssid_permission_failed
                                                    )
                                                )
                                                Logger.getLogger("Auto transfer").error(
                                                    logInfo(
                                                        resourceTranslation(
                                                            R.string.notification_autotransfer_stopped_wifi_ssid_permission_failed
                                                        )
                                                    )
                                                )
                                                // Because synchronized is inline, this returns from
                                                // onQueryResult and releases the lock on the way
                                                // out.
                                                return
                                            }

                                            if (!wifiNetworks.contains(currentWifiSSID)) {
                                                // current wi-fi network not in autotransfer list.
                                                // Do not transfer, but send a notification
                                                val localizedNotificationText = String.format(
                                                    resourceTranslation(R.string.notification_autotransfer_stopped_wifi_ssid_not_found),
                                                    currentWifiSSID,
                                                    wifiNetworks.joinToString(",")
                                                )

                                                NotificationHelper.sendAutotransferNotification(
                                                    localizedNotificationText
                                                )
                                                // The same formatted text is logged at error level
                                                // after the notification.
                                                val message = String.format(
                                                    resourceTranslation(R.string.notification_autotransfer_stopped_wifi_ssid_not_found),
                                                    currentWifiSSID,
                                                    wifiNetworks.joinToString(",")
                                                )
                                                Logger.getLogger("Auto transfer").error(logInfo(message))
                                                return
                                            }
                                        }

                                        // check if a VPN connection is required
                                        if (autotransfer.requiresVPNConnection()) {
                                            // The VPN requirement is checked only after the SSID
                                            // rules have passed, and only if the configuration
                                            // asks for it.
                                            if (!PhotoSyncApp.isVPNConnected()) {
                                                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wifi_vpn_not_found))
                                                Logger.getLogger("Auto transfer").error(
                                                    logInfo(
                                                        resourceTranslation(
                                                            R.string.notification_autotransfer_stopped_wifi_vpn_not_found
                                                        )
                                                    )
                                                )
                                                return
                                            }
                                        }
                                    } else {
                                        // check various other connection types
                                        var errorMessage = ""
                                        // For the other trigger types, the connection is accepted
                                        // if any one required kind is present. The kinds are tried
                                        // in the order Wi-Fi, Ethernet, cellular. networkNotFound
                                        // starts true and only a passing check clears it.
                                        // errorMessage keeps the text of the last failed check:
                                        // requiring Wi-Fi and cellular while on Wi-Fi with an
                                        // unknown SSID and no cellular gives the cellular message.
                                        var networkNotFound = true
                                        // Wi-Fi is considered only while the device is on Wi-Fi.
                                        // Being off Wi-Fi sets no message, so a later check or the
                                        // initial value decides the notification text.
                                        if (autotransfer.requiresWifiConnection() && PhotoSyncApp.isWifi()) {
                                            val wifiNetworks = autotransfer.requiredWifiNetworks()
                                            // An empty required list accepts any Wi-Fi network,
                                            // just as for Wi-Fi triggers.
                                            if (wifiNetworks.size > 0) {
                                                val currentWifiSSID = PhotoSyncApp.getCurrentWifiSSID()
                                                if (currentWifiSSID == null) {
                                                    // wifi ssid cannot be determined
                                                    errorMessage = resourceTranslation(R.string.notification_autotransfer_stopped_wifi_ssid_permission_failed)
                                                    Logger.getLogger("Auto transfer").debug(logInfo(errorMessage))
                                                } else {
                                                    if (!wifiNetworks.contains(currentWifiSSID)) {
                                                        // current wi-fi network not in autotransfer list.
                                                        errorMessage = String.format(
                                                            resourceTranslation(R.string.notification_autotransfer_stopped_wifi_ssid_not_found),
                                                            currentWifiSSID,
                                                            wifiNetworks.joinToString(",")
                                                        )
                                                        Logger.getLogger("Auto transfer").debug(logInfo(errorMessage))
                                                    } else {
                                                        networkNotFound = false
                                                    }
                                                }
                                            } else {
                                                networkNotFound = false
                                            }
                                        }

                                        // Ethernet and cellular are tried only while no earlier
                                        // kind has passed. Each failure overwrites errorMessage.
                                        if (networkNotFound && autotransfer.requiresEthernetConnection()) {
                                            if (PhotoSyncApp.isEthernet()) {
                                                networkNotFound = false
                                            } else {
                                                errorMessage = resourceTranslation(R.string.notification_autotransfer_stopped_wifi_ethernet_not_found)
                                                Logger.getLogger("Auto transfer").debug(logInfo(errorMessage))
                                            }
                                        }

                                        if (networkNotFound && autotransfer.requiresCellularConnection()) {
                                            if (PhotoSyncApp.isCellular()) {
                                                networkNotFound = false
                                            } else {
                                                errorMessage = resourceTranslation(R.string.notification_autotransfer_stopped_wifi_cellular_not_found)
                                                Logger.getLogger("Auto transfer").debug(logInfo(errorMessage))
                                            }
                                        }

                                        // This is reached when none of the required connection
                                        // kinds is present. That includes a configuration that
                                        // requires none of them, since networkNotFound then never
                                        // becomes false.
                                        if (networkNotFound) {
                                            // stop the auto transfer
                                            NotificationHelper.sendAutotransferNotification(errorMessage)
                                            return
                                        }

                                        // check if a VPN connection is required
                                        if (autotransfer.requiresVPNConnection()) {
                                            // Same VPN rule as for Wi-Fi triggers, applied after a
                                            // connection kind has passed.
                                            if (!PhotoSyncApp.isVPNConnected()) {
                                                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_wifi_vpn_not_found))
                                                Logger.getLogger("Auto transfer").error(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_wifi_vpn_not_found)))
                                                return
                                            }
                                        }
                                    }

                                    // check new files
                                    defaultScope.launch {
                                        // The refresh happens before any bucket is read, so the
                                        // queueing below works on the refreshed media store. This
                                        // coroutine runs outside the outer lock, and onQueryResult
                                        // does not wait for it.
                                        VisualMediaStore.refresh()

                                        // look for the autotransfer files in the media library
                                        val defaultAlbum =
                                            AutotransferAlbum.fromString(autotransfer.defaultAlbum)
                                        // Summed over every scanned bucket. The task body captures
                                        // it for the start notification.
                                        var numberOfFilesFound = 0
                                        // The ALL album type scans the single all bucket;
                                        // otherwise each configured identifier is scanned and the
                                        // counts are added. For example, identifiers yielding 3
                                        // and 2 new files give 5. An identifier whose bucket no
                                        // longer exists adds 0 and is toggled in the saved default
                                        // album.
                                        if (defaultAlbum.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_ALL) {
                                            val filesFound =
                                                queueAutotransferFilesForMediabucketIdentifier(
                                                    autotransfer,
                                                    "all"
                                                )
                                            numberOfFilesFound += filesFound
                                        } else {
                                            val identifiers = defaultAlbum.albumIdentifiers
                                            for (identifier in identifiers) {
                                                val filesFound =
                                                    queueAutotransferFilesForMediabucketIdentifier(
                                                        autotransfer,
                                                        identifier
                                                    )
                                                numberOfFilesFound += filesFound
                                            }
                                        }
                                        // The count is logged with the same localized text that
                                        // the task body later shows as a notification.
                                        Logger.getLogger("Auto transfer").debug(
                                            logInfo(
                                                String.format(
                                                    resourceTranslation(R.string.notification_autotransfer_added_files),
                                                    numberOfFilesFound
                                                )
                                            )
                                        )

                                        // Creating the task under the lock means two scans
                                        // finishing together cannot both see no task and both
                                        // start one.
                                        synchronized(this@AutotransferManager) {
                                        // The queue is read here, not numberOfFilesFound. That way
                                        // files left by earlier triggers can start a new task even
                                        // when this scan found nothing, and a scan that queued
                                        // nothing into an empty queue starts no task.
                                        if (autoTransferTask == null || autoTransferTask?.isStopped == true) {
                                            // no other Autotransfer task is running. Start a new task if there are files to transfer.

                                            if (AppPreferences.getAutotransferQueue().size > 0) {
                                                autoTransferTask = null
                                                // The task body shows this scan's count and calls
                                                // startAutoTransfer, which checks every gate again.
                                                // That method stops the task through
                                                // stopAutoTransfer when the queue is empty, no IDs
                                                // are collected or no target service is found.
                                                autoTransferTask = PeriodicTask {
                                                    val localizedMessage = String.format(
                                                        resourceTranslation(R.string.notification_autotransfer_added_files),
                                                        numberOfFilesFound
                                                    )
                                                    NotificationHelper.sendAutotransferNotification(
                                                        localizedMessage
                                                    )
                                                    startAutoTransfer(autotransfer)
                                                }
                                                autoTransferTask?.startRepeating()
                                                // Leaves the scan coroutine and skips the
                                                // already-running report below.
                                                return@launch
                                            }
                                        }
                                        }

                                        // Reached when a task already exists or the queue is
                                        // empty. A live task triggers the already-running
                                        // notification, and the newly queued files stay in the
                                        // shared queue that task reads. With no task at all this
                                        // block does nothing, so an empty queue then ends silently
                                        // apart from the count log.
                                        autoTransferTask?.apply {
                                            if (!isStopped) {
                                                // don't do autotransfer but just send a notification when something went wrong
                                                NotificationHelper.sendAutotransferNotification(
                                                    resourceTranslation(R.string.notification_autotransfer_stopped_because_autotransfer_is_running)
                                                )
                                                Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_because_autotransfer_is_running)))
                                            }

                                            // This only logs. An existing but stopped task with an
                                            // empty queue leaves nothing else to do.
                                            if (AppPreferences.getAutotransferQueue().size <= 0) {
                                                val autotransferQueue = AppPreferences.getAutotransferQueue().size
                                                Logger.getLogger("Auto transfer").debug(logInfo(String.format(
                                                    "autotransfer queue contains %1\$d entries, don't execute autotransfer",
                                                    autotransferQueue
                                                )))
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No stored configuration was found, so the trigger ends with the
                                // not-found notification.
                                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_not_found))
                            }
                        } else {
                            // don't do autotransfer but just send a notification when something went wrong
                            NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_not_enabled))
                        }
                    }
                }
            })
        }
    }

    /**
     * Start the auto transfer
     *
     */
    private fun startAutoTransfer(at: Autotransfer) {
        // Called from the PeriodicTask body. An empty queue, no collected IDs or a missing target
        // service stop the periodic task. A missing purchase, a running transfer or a disabled
        // setting only skip this run and leave the task as it is.
        Logger.getLogger("Auto transfer").debug(logInfo("Start autotransfer"))
        // check if autotransfer is available
        if (!PhotoSyncPrefs.isAutotransferAvailable) {
            // Autotransfer is not purchased.
            return
        }
        Logger.getLogger("Auto transfer").debug(logInfo("Autotransfer is available"))

        // The lock is held for the whole start, including the service lookup, so the start cannot
        // interleave with the gate checks of a trigger or with autoTransferStateChanged.
        synchronized(this) {
            if (PhotoSyncApp.isTransferring) {
                // don't do autotransfer but just send a notification when something went wrong
                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_currently_transferring))
                Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_currently_transferring)))
                return
            }

            if (!PhotoSyncPrefs.isAutoTransferEnabled) {
                // don't do autotransfer but just send a notification when something went wrong
                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_not_enabled))
                Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_not_enabled)))
                return
            }

            val autotransferQueueSize = AppPreferences.getAutotransferQueue().size
            // An empty queue stops the periodic task as well as ending this run, so a later
            // trigger has to queue files and create a new task.
            if (autotransferQueueSize <= 0) {
                // don't do autotransfer but just send a notification when something went wrong
                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_no_files_found))
                Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_no_files_found)))
                stopAutoTransfer()
                return
            }

            Logger.getLogger("Auto transfer").debug(logInfo(String.format("%1\$s: Start the auto transfer, begin precondition checks.", Foreground.foregroundIdentifier())))

            // Each queued entry becomes its media store ID as decimal text; for example,
            // mediastoreId 1234 becomes "1234". The list keeps queue order and has one entry per
            // queued file.
            val filesFound = AppPreferences.getAutotransferQueue()
            val transferObjects = ArrayList<String>()
            for (queuedFile in filesFound) {
                transferObjects.add("" + queuedFile.mediastoreId)
            }

            if (autoTransferTask != null && transferObjects.size == 0) {
                // don't do autotransfer but just send a notification when something went wrong
                NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_no_files_found))

                Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_no_files_found)))
                stopAutoTransfer()
                return
            }

            // set the transfer objects list
            PhotoSyncApp.setTransferObjects(transferObjects, false)

            // Failures from here on are caught below and only logged. By then the transfer object
            // list has already been set, and runningAutotransfer may have been set too.
            try {
                // get the PhotoSyncService to use

                val autotransferService = try
                {
                    // target holds the service ID as text. For example, "12" looks up service 12,
                    // while text that is not a whole number throws NumberFormatException and is
                    // handled like a missing service.
                    AppPreferences.serviceWithId(at.target.toLong())
                }
                catch (nfe: NumberFormatException)
                {
                    Logger.getLogger("Auto transfer").error(logInfo(String.format("Error getting the autotransfer service for ID: %1\$s",
                        at.target)))
                    // A null here leads to the same stop path as an ID with no matching service.
                    null
                }

                // Without a service the periodic task is stopped, so this configuration does not
                // try again until a trigger queues files and creates a new task.
                if (autotransferService == null) {
                    Logger.getLogger("Auto transfer").error(logInfo(String.format("Stop autotransfer. Cannot determine autotransfer service for target %1\$s", at.target)))

                    // don't do autotransfer but just send a notification when something went wrong
                    NotificationHelper.sendAutotransferNotification(resourceTranslation(R.string.notification_autotransfer_stopped_service_not_found))
                    Logger.getLogger("Auto transfer").debug(logInfo(resourceTranslation(R.string.notification_autotransfer_stopped_service_not_found)))
                    stopAutoTransfer()
                    return
                }
                // reason appears only in log lines. Each branch also sends a start notification
                // filled with the number of collected IDs. A transfertype outside the five known
                // values leaves reason at its initial value and sends no start notification.
                var reason = ""
                when (at.transfertype) {
                    Autotransfer.AUTOTRANFER_TYPE_NEW -> {
                        reason = "New photo(s) found"
                        var localizedNotificationString = String.format(resourceTranslation(R.string.notification_autotransfer_starts_new), transferObjects.size)
                        NotificationHelper.sendAutotransferNotification(localizedNotificationString)
                    }
                    // Location reached
                    Autotransfer.AUTOTRANFER_TYPE_GEOFENCE -> {
                        var localizedNotificationString = String.format(resourceTranslation(R.string.notification_autotransfer_starts_geofence), transferObjects.size)
                        NotificationHelper.sendAutotransferNotification(localizedNotificationString)
                        reason = "Location reached"
                    }
                    Autotransfer.AUTOTRANFER_TYPE_CHARGING -> {
                        var localizedNotificationString = String.format(resourceTranslation(R.string.notification_autotransfer_starts_charging), transferObjects.size)
                        NotificationHelper.sendAutotransferNotification(localizedNotificationString)
                        reason = "Plugged to charger"

                    }
                    Autotransfer.AUTOTRANFER_TYPE_WIFI -> {
                        // The SSID is read again here. A null result is concatenated as the text
                        // null.
                        reason = "Wi-Fi reached: " + PhotoSyncApp.getCurrentWifiSSID()
                        var localizedNotificationString = String.format(resourceTranslation(R.string.notification_autotransfer_starts_wifi), transferObjects.size)
                        NotificationHelper.sendAutotransferNotification(localizedNotificationString)
                    }
                    Autotransfer.AUTOTRANFER_TYPE_SCHEDULE -> {
                        var localizedNotificationString = String.format(resourceTranslation(R.string.notification_autotransfer_starts_schedule), transferObjects.size)
                        NotificationHelper.sendAutotransferNotification(localizedNotificationString)
                        // SimpleDateFormat without a locale argument uses the default locale. The
                        // pattern gives year-month-day and 24-hour time to the second.
                        reason = String.format(Locale.getDefault(), "Time reached: %1\$s", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
                    }
                }

                // start the auto transfer

                Logger.getLogger("Auto transfer").debug(logInfo(String.format(Locale.getDefault(), "%1\$s. Start auto transfer for %2\$d objects", reason, transferObjects.size)))
                // Set before the foreground check, so the configuration is recorded as running
                // even for services that start nothing below. The foreground path clears it only
                // when starting is limited to the background.
                runningAutotransfer = at

                // In the background this object starts the send manager itself; in the foreground
                // it leaves the start to the app.
                if (Foreground.isBackground()) {
                    // Web services always get a send manager. Each initialization runs in its own
                    // coroutine, outside this lock, so an exception thrown there is not caught by
                    // the surrounding try.
                    when (autotransferService.isWebService) {
                        true -> {
                            defaultScope.launch {
                                // initialize the send manager
                                PhotoSyncApp.initAutotransferSendManager(autotransferService)
                            }
                        }
                        false -> {
                            // A non-web service gets a send manager only if its lowercased title
                            // is computer or ios; for example, a title of Computer or IOS matches.
                            when (autotransferService.title.lowercase() in arrayOf( "computer", "ios" )) {
                                true -> {
                                    defaultScope.launch {
                                        // initialize the send manager
                                        PhotoSyncApp.initAutotransferSendManager(autotransferService)
                                    }
                                }
                                false -> {
                                    // other services are not started here
                                }
                            }
                        }
                    }
                } else {
                    Logger.getLogger("Auto transfer").debug(logInfo(String.format(Locale.getDefault(), "%1\$s. Don't start auto transfer for %2\$d objects because the app is in the foreground.", reason, transferObjects.size)))

                    // When the background-only preference is off, which is also its value when
                    // unset, a broadcast asks the app to start the transfer. When it is on,
                    // runningAutotransfer is cleared and the queue and the periodic task are left
                    // as they are.
                    if (!PhotoSyncPrefs.getBoolPreference("PREF_KEY_AUTOTRANSFER_BACKGROUND", false)) {
                        // broadcast message so the auto transfer can be started by the app
                        val intent = Intent("com.elsavo.photosync.startautotransfer-broadcast")
                        PhotoSyncApp.appContext.sendBroadcast(intent)
                    } else {
                        // autotransfer should only start in the background
                        runningAutotransfer = null
                    }

                }
            } catch (e: Exception) {
                // Any exception is only logged. The periodic task keeps running, and the transfer
                // object list stays as set above.
                val errorMessage = PhotoSyncApp.getExceptionMessage(e, "Error starting autotransfer: ")
                Logger.getLogger("Auto transfer").error(logInfo(errorMessage))
            }
        }
    }

    /**
     * Queue autotransfer files for a specific mediabucket identifier
     * @param autotransfer Autotransfer parameters
     * @param mediaBucketId  Identifier for the media bucket. Can also be all
     * @return  Number of files found matching autotransfer requirements
     */
    private fun queueAutotransferFilesForMediabucketIdentifier(
        autotransfer: Autotransfer,
        mediaBucketId: String
    ): Int {

        // The identifier, including all, is resolved to a media bucket. A null result takes the
        // removal branch at the end.
        val bucket = AutotransferAlbum.mediaBucketForAutotransferAlbumIdentifier(mediaBucketId)

        if (bucket != null) {
            // check the date criteria of the files in the bucket and add them to the queue
            var numberOfFilesAdded = 0

            // An exception while reading the bucket ends the scan. Files queued before it still
            // count in the returned total.
            try {
                val mediaForBucket = VisualMediaStore.getMediaForBucket(bucket)

                for (f in mediaForBucket) {
                    // Only entries flagged isMedia are considered; all others are skipped without
                    // counting.
                    if (f.isMedia) {
                        val c = GregorianCalendar()
                        // Calendar.HOUR_OF_DAY is the 24-hour field; the milliseconds are
                        // kept. A start of 15:40:12.500 becomes 00:00:00.500 of the same day,
                        // and 09:10:05.000 becomes 00:00:00.000.
                        c.setTime(autotransfer.startDate)
                        c.set(Calendar.HOUR_OF_DAY, 0)
                        c.set(Calendar.MINUTE, 0)
                        c.set(Calendar.SECOND, 0)

                        // A file is queued if it is marked new and its taken time is at or after
                        // the start-of-day cutoff. For example, a start of 15:40:12.000 gives a
                        // cutoff of 00:00:00.000 that day, so a photo taken at 08:00 that morning
                        // is queued but one from the evening before is not. Equality is exact to
                        // the millisecond.
                        if (f.isNew && (f.taken.after(c.time) || f.taken == c.time)) {
                            // file should be added to the Autotransfer queue
                            val localizedMessageAdd = String.format("Add file %1\$s", f.displayName)
                            Logger.getLogger("Auto transfer").debug(logInfo(localizedMessageAdd))
                            // The return value of queueFileForAutotransfer is added, so the total
                            // is what that call reports as queued, not the number of matching
                            // files.
                            numberOfFilesAdded += AppPreferences.queueFileForAutotransfer(f)
                        }
                    }
                }
            } catch (e: Exception) {
                val errorMessage = PhotoSyncApp.getExceptionMessage(e, "Error checking autotransfer files: ")
                Logger.getLogger("Auto transfer").error(logInfo(errorMessage))
            }
            return numberOfFilesAdded
        } else {
            // media bucket for identifier cannot be found, remove it from the Autotransfer configuration
            val defaultAlbum = PhotoSyncPrefs.autotransferDefaultAlbuminfo
            defaultAlbum.toggleIdentifier(mediaBucketId)
            PhotoSyncPrefs.saveAutotransferDefaultAlbum(defaultAlbum)
            Logger.getLogger("Auto transfer").error(logInfo("Did not find media bucket for ID " + mediaBucketId + ". Removed bucket from autotransfer album list"))
            return 0
        }
    }

    /**
     * Stop the auto transfer check
     *
     */
    fun stopAutoTransfer() {
        // This method is public and not synchronized; startAutoTransfer calls it while holding the
        // lock. Clearing the task lets the next trigger create a fresh one, and clearing
        // runningAutotransfer records that no configuration is being handed off.
        autoTransferTask?.stopRepeating()
        autoTransferTask = null
        runningAutotransfer = null
    }

    /**
     * Listener for autotransfer changes. This is the setup of the autotransfer configuration when something is enabled or disabled.
     *
     */
    fun autoTransferStateChanged() {
        // check what's enabled and update watches for it
        defaultScope.launch {
            // Reconfiguration runs under the object's lock, so it does not interleave with trigger
            // gate checks or with a start. Geofences and alarms are removed first, so those from a
            // previous type do not stay registered when the type changes.
            synchronized(this@AutotransferManager) {
                if (PhotoSyncPrefs.isAutoTransferEnabled) {
                    disableAllPossibleAutotransfers()

                    // enable autotransfer
                    PhotoSyncPrefs.getActiveAutotransfer()?.apply {
                        // Uses getActiveAutotransfer from PhotoSyncPrefs. A null result leaves
                        // only the cleanup done above.
                        when (transfertype) {
                            // For new-photo triggers the receiver service is restarted only when
                            // Wi-Fi is required; otherwise nothing is registered here.
                            Autotransfer.AUTOTRANFER_TYPE_NEW -> {

                                // only start service when a Wi-Fi connection is required.
                                if (requiresWifiConnection()) {
                                    // Each restart is launched as its own coroutine, so it runs
                                    // outside this lock and this method does not wait for it.
                                    defaultScope.launch {
                                        // restart the broadcast receiver service
                                        PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
                                    }
                                }
                            }
                            // Charging triggers always restart the receiver service, whatever the
                            // connection requirements.
                            Autotransfer.AUTOTRANFER_TYPE_CHARGING -> {
                                // start listening service
                                defaultScope.launch {
                                    // restart the broadcast receiver service
                                    PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
                                }
                            }
                            // Wi-Fi triggers always restart the receiver service as well.
                            Autotransfer.AUTOTRANFER_TYPE_WIFI -> {
                                // start the receiver service for Wi-Fi
                                defaultScope.launch {
                                    // restart the broadcast receiver service
                                    PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
                                }
                            }
                            // Geofences are added directly while the lock is held. The receiver
                            // service is restarted as well only when Wi-Fi is required.
                            Autotransfer.AUTOTRANFER_TYPE_GEOFENCE -> {
                                // register the geofences
                                GeofenceManager.addGeofences()

                                // service is also active when Wi-Fi connectivity is required.
                                if (requiresWifiConnection()) {
                                    defaultScope.launch {
                                        // restart the broadcast receiver service
                                        PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
                                    }
                                }
                            }
                            // Alarms are set directly while the lock is held, then the alarm
                            // receiver service is restarted in its own coroutine.
                            Autotransfer.AUTOTRANFER_TYPE_SCHEDULE -> {
                                // set alarms to start service
                                AlarmReceiver.setAlarm()

                                // start alarm service
                                defaultScope.launch {
                                    PhotoSyncApp.restartAlarmReceiverService()
                                }

                                // service is also active when Wi-Fi connectivity is required.
                                if (requiresWifiConnection()) {
                                    defaultScope.launch {
                                        // restart the broadcast receiver service
                                        PhotoSyncApp.restartPhotoSyncBroadcastReceiverService()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With autotransfer disabled, only geofences and alarms are removed; this
                    // method does not stop the receiver services.
                    disableAllPossibleAutotransfers()
                }
            }
        }
    }

    /**
     * Disable all the possible listen services.
     * This is required because it's possible to change autotransfer type or setting while autotransfer is already enabled.
     * This clears the settings so not applicable listeners will be turned off.
     */
    private fun disableAllPossibleAutotransfers() {
        // remove geofences
        GeofenceManager.removeGeofences()

        // remove timer
        AlarmReceiver.cancelAllAlarms()
    }

    /**
     * Counts files without queueing them, using the same isMedia, isNew and start-of-day filter as
     * queueAutotransferFilesForMediabucketIdentifier. Exceptions are swallowed and the count so
     * far is returned. A missing bucket returns 0 without touching the saved album.
     */
    private fun countAutotransferFilesForMediabucketIdentifier(
        mediaBucketId: String,
        fromDate: Date
    ): Int {
        AutotransferAlbum.mediaBucketForAutotransferAlbumIdentifier(mediaBucketId)
        val bucket = AutotransferAlbum.mediaBucketForAutotransferAlbumIdentifier(mediaBucketId)

        // determine bucket based on identifier
        if (bucket != null) {
            var numberOfFilesAdded = 0

            try {
                val mediaForBucket = VisualMediaStore.getMediaForBucket(bucket)

                for (f in mediaForBucket) {
                    if (f.isMedia) {
                        // The cutoff is midnight of fromDate with its milliseconds kept, as in the
                        // queueing scan.
                        val c = GregorianCalendar()
                        c.setTime(fromDate)
                        c.set(Calendar.HOUR_OF_DAY, 0)
                        c.set(Calendar.MINUTE, 0)
                        c.set(Calendar.SECOND, 0)

                        // Counts every file that matches; unlike the queueing scan, it does not
                        // depend on what a queue call reports.
                        if (f.isNew && (f.taken.after(c.time) || f.taken == c.time)) {
                            // file matches the autotransfer criteria
                            numberOfFilesAdded++
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return numberOfFilesAdded
        } else {
            return 0
        }
    }

    /**
     * Count the appropriate number of files for autotransfer
     * @param autotransferType Autotransfer type
     * @param album Identifier containing which files should be counted
     * @param startDate Date after which files should be selected
     * @param response Callback function to respond with the counted number of files
     */
    fun getNumberOfFilesAffectedByAutotransfer(autotransferType: Int, album: AutotransferAlbum, startDate: Date, response: AutotransferFileCountResponse?) {
        // Runs on the caller's thread without taking the lock, and calls response before
        // returning. For example, an album whose identifiers hold 3 and 2 matching files reports
        // 5, and the ALL album type counts the single all bucket.
        var filesFound = 0

        // look for the autotransfer files in the media library
        if (album.autotransferAlbumType == AutotransferAlbum.ALBUM_TYPE_ALL) {
            val filesFoundInBucket = countAutotransferFilesForMediabucketIdentifier("all", startDate)
            filesFound += filesFoundInBucket
        } else {
            val identifiers = album.albumIdentifiers
            for (identifier in identifiers) {
                val filesFoundInBucket = countAutotransferFilesForMediabucketIdentifier(identifier, startDate)
                filesFound += filesFoundInBucket
            }
        }

        // response is optional; when it is null, the count is computed and then discarded.
        response?.onCountComplete(filesFound)
    }

}
