/*
 * Keeps the app's settings and history in an ObjectBox store and gives the rest of the app typed
 * access to it. The data covers the single autotransfer and its queue, schedules and geofence
 * locations, key pairs, transfer services and their configurations, sent and received history, the
 * camera queue and recordings, the remote cache, and launcher shortcuts. Every box is fetched from
 * ObjectBox.boxStore on each read, so the store is the only shared state here. The init block runs
 * on first use of any member: it seeds or refreshes the built-in service catalogue through
 * updateServices, then migrates legacy scheduled times. When a configuration is disabled or
 * deleted, disableAutotransferIfConfigurationNoLongerExists and
 * disableQuicktransferIfConfigurationNoLongerExists clear any autotransfer or quick-transfer
 * setting that still points at it. The Sent and Received rows written by the setNew and addSent
 * families are what both isNew overloads read back.
 */
package com.elsavo.photosync.settings

import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri

import com.elsavo.extensions.quickActionIconResource
import com.elsavo.extensions.getHourOfDay
import com.elsavo.extensions.getMinuteOfHour
import com.elsavo.extensions.resourceTranslation
import com.elsavo.mdm.MDMManager
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.activities.PhotoSyncMainActivity
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.AutotransferLog
import com.elsavo.photosync.data.AutotransferQueue
import com.elsavo.photosync.data.AutotransferQueue_
import com.elsavo.photosync.data.CameraQueueItem
import com.elsavo.photosync.data.CameraQueueItem_
import com.elsavo.photosync.data.CameraRecording
import com.elsavo.photosync.data.CameraRecording_
import com.elsavo.photosync.data.CustomFilename
import com.elsavo.photosync.data.CustomFilename_
import com.elsavo.photosync.data.CustomSubfolder
import com.elsavo.photosync.data.CustomSubfolder_
import com.elsavo.photosync.data.Keypair
import com.elsavo.photosync.data.Keypair_
import com.elsavo.photosync.data.Location
import com.elsavo.photosync.data.Location_
import com.elsavo.photosync.data.ManualDevice
import com.elsavo.photosync.data.ManualDevice_
import com.elsavo.photosync.data.ObjectBox
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.data.PhotoSyncService_
import com.elsavo.photosync.data.Received
import com.elsavo.photosync.data.Received_
import com.elsavo.photosync.data.RemoteCache
import com.elsavo.photosync.data.RemoteCache_
import com.elsavo.photosync.data.Schedule
import com.elsavo.photosync.data.Schedule_
import com.elsavo.photosync.data.Sent
import com.elsavo.photosync.data.Sent_
import com.elsavo.photosync.data.ServiceConfiguration
import com.elsavo.photosync.data.ServiceConfiguration_
import com.elsavo.photosync.data.Shortcut
import com.elsavo.photosync.data.Shortcut_
import com.elsavo.photosync.data.Transfer
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.media.RemoteFile
import com.elsavo.photosync.services.backblaze.BackblazeRemoteFileBrowserFragment
import com.elsavo.photosync.services.box.BoxRemoteFileBrowserFragment
import com.elsavo.photosync.services.canvio.CanvioRemoteFileBrowserFragment
import com.elsavo.photosync.services.dropbox.DropboxRemoteFileBrowserFragment
import com.elsavo.photosync.services.files.FilesRemoteFileBrowserFragment
import com.elsavo.photosync.services.flashair.FlashairRemoteFileBrowserFragment
import com.elsavo.photosync.services.flickr.FlickrRemoteFileBrowserFragment
import com.elsavo.photosync.services.ftp.FTPRemoteFileBrowserFragment
import com.elsavo.photosync.services.googledrive.GoogleDriveRemoteFileBrowserFragment
import com.elsavo.photosync.services.googleplus.GooglePlusRemoteFileBrowserFragment
import com.elsavo.photosync.services.onedrive.OneDriveRemoteFileBrowserFragment
import com.elsavo.photosync.services.pcloud.PCloudRemoteFileBrowserFragment
import com.elsavo.photosync.services.photoprism.PhotoPrismRemoteFileBrowserFragment
import com.elsavo.photosync.services.s3.S3RemoteFileBrowserFragment
import com.elsavo.photosync.services.smb.SMBRemoteFileBrowserFragment
import com.elsavo.photosync.services.smugmug.SmugMugRemoteFileBrowserFragment
import com.elsavo.photosync.services.teracloud.TeraCLOUDRemoteFileBrowserFragment
import com.elsavo.photosync.services.transcend.TranscendRemoteFileBrowserFragment
import com.elsavo.photosync.services.usbcamera.USBCameraRemoteFileBrowserFragment
import com.elsavo.photosync.services.wasabi.WasabiRemoteFileBrowserFragment
import com.elsavo.photosync.services.webdav.WebDAVRemoteFileBrowserFragment
import com.elsavo.photosync.services.zenfolio.ZenfolioRemoteFileBrowserFragment
import com.elsavo.util.FileUtil

import io.objectbox.Box
import io.objectbox.exception.FileCorruptException
import io.objectbox.query.QueryBuilder

import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.apache.log4j.Logger

/**
 * A Kotlin object, so the init block below runs once, on the first access to any member, and every
 * caller shares the same instance. Any member call can therefore trigger updateServices and the
 * schedule migration first, including calls made while the database is being rebuilt.
 */
object AppPreferences {

    /**
     * Logger name that updateServices uses when it reports a corrupt database.
     */
    val TAG = "AppPreferences"

    private val networkScope = CoroutineScope(Dispatchers.IO)
    private val defaultScope = CoroutineScope(Dispatchers.Default)
    private val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Seeds the services before the migration reads the autotransfer. Each legacy time of day
     * still held in PhotoSyncPrefs becomes one Schedule row linked to the autotransfer's id. The
     * time is then removed from the prefs, so a later start does not create the same schedule
     * again. For example, a stored time whose hour is 8 and minute is 30 becomes
     * Schedule(startTimeHour 8, startTimeMinute 30).
     */
    init {
        updateServices()
        val autotransfer = getAutotransfer()
        if (autotransfer != null) {
            // Migrate legacy scheduled times into Schedule entities
            for (timeOfDay in PhotoSyncPrefs.getScheduledTimesForAutotransfer(autotransfer)) {
                // Id 0 makes ObjectBox assign a new id when the row is put. The hour and minute
                // come from the getHourOfDay and getMinuteOfHour extensions applied to the stored
                // time value.
                Schedule(0, Date(), timeOfDay.getHourOfDay(), timeOfDay.getMinuteOfHour(), autotransferId = autotransfer.id).save()
                // The time is removed only after its Schedule has been saved, so that value is not
                // lost from the prefs before its replacement exists.
                PhotoSyncPrefs.removeScheduledTimeFromAutotransfer(timeOfDay, autotransfer)
            }
            // Runs on every start for an existing autotransfer. addNewAutotransfer with an
            // explicit waitForWifi flag also calls it right after construction.
            autotransfer.convertWaitForWifi()
        }
    }

    /**
     * Wipes every box in the store, including the service catalogue and its configurations. The
     * app is left with no services until updateServices runs again, which is what reset does next.
     */
    fun resetToDefaults() {
        ObjectBox.boxStore.removeAllObjects()
    }

    /** Resets to defaults and seeds the services again, so the app starts from its first state. */
    fun reset() {
        resetToDefaults()
        // Recreates every built-in service, with default configurations where updateServices adds
        // them, so the service pickers are populated again after the wipe.
        updateServices()
    }

    // Function and property forms that callers use for the members below.
    fun getShortcutBox(): Box<Shortcut> = shortcutBox
    fun getServicesBox(): Box<PhotoSyncService> = servicesBox
    fun getServiceConfigurationsBox(): Box<ServiceConfiguration> = serviceConfigurationsBox
    fun getKeypairs(): List<Keypair> = keypairs
    fun getAllconfigurations(): List<ServiceConfiguration> = allconfigurations
    fun getManualDevices(): List<ManualDevice> = manualDevices
    fun getRemoteCacheSize(): Long = remoteCacheSize
    val autotransfer: Autotransfer?
        @JvmName("autotransferValue") get() = getAutotransfer()
    val hasAutotransfer: Boolean
        @JvmName("hasAutotransferValue") get() = getHasAutotransfer()
    val hasTypedAutotransfer: Boolean
        @JvmName("hasTypedAutotransferValue") get() = getHasTypedAutotransfer()
    val allServices: List<PhotoSyncService>
        @JvmName("allServicesValue") get() = getAllServices()
    val sendServices: List<PhotoSyncService>
        @JvmName("sendServicesValue") get() = getSendServices()
    val configuredReceiveWebServices: List<PhotoSyncService>
        @JvmName("configuredReceiveWebServicesValue") get() = getConfiguredReceiveWebServices()
    val customFilenames: List<CustomFilename>
        @JvmName("customFilenamesValue") get() = getCustomFilenames()
    val customSubfolders: List<CustomSubfolder>
        @JvmName("customSubfoldersValue") get() = getCustomSubfolders()

    @get:JvmName("shortcutBoxValue")
    val shortcutBox: Box<Shortcut>
        get() = ObjectBox.boxStore.boxFor(Shortcut::class.java)

    @get:JvmName("servicesBoxValue")
    val servicesBox: Box<PhotoSyncService>
        get() = ObjectBox.boxStore.boxFor(PhotoSyncService::class.java)

    @get:JvmName("serviceConfigurationsBoxValue")
    val serviceConfigurationsBox: Box<ServiceConfiguration>
        get() = ObjectBox.boxStore.boxFor(ServiceConfiguration::class.java)

    /**
     * These box properties keep their default getter names because no function above uses the same
     * JVM name.
     */
    val customFilenameBox: Box<CustomFilename>
        get() = ObjectBox.boxStore.boxFor(CustomFilename::class.java)

    val customSubfolderBox: Box<CustomSubfolder>
        get() = ObjectBox.boxStore.boxFor(CustomSubfolder::class.java)

    val autotransferBox: Box<Autotransfer>
        get() = ObjectBox.boxStore.boxFor(Autotransfer::class.java)

    val autotransferQueueBox: Box<AutotransferQueue>
        get() = ObjectBox.boxStore.boxFor(AutotransferQueue::class.java)

    val locationBox: Box<Location>
        get() = ObjectBox.boxStore.boxFor(Location::class.java)

    val scheduleBox: Box<Schedule>
        get() = ObjectBox.boxStore.boxFor(Schedule::class.java)

    val keyPairBox: Box<Keypair>
        get() = ObjectBox.boxStore.boxFor(Keypair::class.java)

    val manualDeviceBox: Box<ManualDevice>
        get() = ObjectBox.boxStore.boxFor(ManualDevice::class.java)

    val remoteCacheBox: Box<RemoteCache>
        get() = ObjectBox.boxStore.boxFor(RemoteCache::class.java)

    val sentBox: Box<Sent>
        get() = ObjectBox.boxStore.boxFor(Sent::class.java)

    val receivedBox: Box<Received>
        get() = ObjectBox.boxStore.boxFor(Received::class.java)

    val transferBox: Box<Transfer>
        get() = ObjectBox.boxStore.boxFor(Transfer::class.java)

    val cameraQueuedBox: Box<CameraQueueItem>
        get() = ObjectBox.boxStore.boxFor(CameraQueueItem::class.java)

    val cameraRecordingBox: Box<CameraRecording>
        get() = ObjectBox.boxStore.boxFor(CameraRecording::class.java)

    /**
     * Loads every Transfer row in store order, with no filter and no limit.
     */
    val allTransfers: List<Transfer>
        get() = transferBox.query().build().find()

    fun getTransfers(): List<Transfer> {
        return allTransfers
    }

    /**
     * Records one transfer history row, but only when both service ids resolve to stored services.
     * An unknown id on either side drops the record without any signal to the caller. The error
     * text is empty when there is no exception or when the exception has no message.
     */
    fun addTransfer(serviceIdFrom: Long, pathFrom: String, serviceIdTo: Long, pathTo: String, filesize: Long, status: Boolean, exception: Exception?) {
        val serviceFrom = serviceWithId(serviceIdFrom)
        var errorMessage = ""
        if (exception != null) {
            errorMessage = exception.message ?: ""
        }
        if (serviceFrom != null) {
            val serviceTo = serviceWithId(serviceIdTo)
            if (serviceTo != null) {
                val transfer = Transfer(0, pathFrom, pathTo, Date(), filesize, status, errorMessage)
                // Both ToOne relations are set before save(), so the service links are written
                // together with the new row.
                transfer.serviceFrom.setTarget(serviceFrom)
                transfer.serviceTo.setTarget(serviceTo)
                transfer.save()
            }
        }
    }

    /**
     * Returns the first stored autotransfer, or null when none exists. The addNewAutotransfer
     * overloads clear the box before inserting, so after any of them at most one row exists.
     */
    fun getAutotransfer(): Autotransfer? {
        return autotransferBox.query().build().findFirst()
    }

    fun getHasTypedAutotransfer(): Boolean {
        val autotransfer = getAutotransfer()
        // A transfertype of 99 counts as having no typed autotransfer, even though a row exists.
        // getHasAutotransfer only checks that a row exists.
        return autotransfer != null && autotransfer.transfertype != 99
    }

    fun getHasAutotransfer(): Boolean {
        val autotransfer = getAutotransfer()
        return autotransfer != null
    }

    /**
     * Replaces any existing autotransfer with a new one of the given type and an empty title and
     * target. The album comes from the first special media bucket: first() throws
     * NoSuchElementException when there are no special buckets, and !! throws when that bucket's
     * identifier is null. The post-transfer wait-for-Wi-Fi preference is always set to true.
     */
    fun addNewAutotransfer(type: Int) {
        autotransferBox.removeAll()
        val now = Date()
        val bucketId = VisualMediaStore.specialBuckets.first().identifier!!
        val autotransfer = Autotransfer(0, 1, "", type, true, "", now, "", "", "", "", "", bucketId, "")
        autotransfer.setCustomPreference(Autotransfer.CUSTOM_PREF_POST_WAIT_FOR_WIFI, true)
        autotransfer.save()
    }

    /**
     * Replaces any existing autotransfer. Unlike the other overloads, it keeps the caller's
     * waitForWifi flag and then runs convertWaitForWifi on it before saving. connection and
     * usesVpn default to Wi-Fi and false.
     */
    fun addNewAutotransfer(title: String, type: Int, waitForWifi: Boolean, ssid: String, startDate: Date, target: String, targetConfiguration: String, targetName: String, targetSystem: String, targetBaseUrl: String, defaultAlbum: String, customPrefs: String, connection: Int = Autotransfer.CONNECTION_TYPE_WIFI, usesVpn: Boolean = false) {
        autotransferBox.removeAll()
        val autotransfer = Autotransfer(0, 1, title, type, waitForWifi, ssid, startDate, target, targetConfiguration, targetName, targetSystem, targetBaseUrl, defaultAlbum, customPrefs, connection, usesVpn)
        autotransfer.convertWaitForWifi()
        autotransfer.save()
    }

    /**
     * Replaces any existing autotransfer, always constructing it with the wait flag true. The
     * post-transfer wait preference is taken from the Wi-Fi bit of the connection mask: if
     * connection is CONNECTION_TYPE_WIFI, the and keeps that bit, the result is above 0 and the
     * value is true; a mask without that bit gives 0 and false. Returns the saved entity, so the
     * caller gets its assigned id.
     */
    fun addNewAutotransfer(title: String, type: Int, ssid: String, startDate: Date, target: String, targetConfiguration: String, targetName: String, targetSystem: String, targetBaseUrl: String, defaultAlbum: String, customPrefs: String, connection: Int = Autotransfer.CONNECTION_TYPE_WIFI, usesVpn: Boolean = false, wifiNetworkSSIDs: List<String> = ArrayList()): Autotransfer {
        autotransferBox.removeAll()
        val autotransfer = Autotransfer(0, 1, title, type, true, ssid, startDate, target, targetConfiguration, targetName, targetSystem, targetBaseUrl, defaultAlbum, customPrefs, connection, usesVpn)
        autotransfer.setCustomPreference(Autotransfer.CUSTOM_PREF_POST_WAIT_FOR_WIFI, (connection and Autotransfer.CONNECTION_TYPE_WIFI) > 0)
        autotransfer.setWaitForWifiNetworkSSIDs(wifiNetworkSSIDs)
        autotransfer.save()
        return autotransfer
    }

    /**
     * Builds a one-line diagnostic text, for example "Found 1 enabled  autotransfer. Type: on
     * schedule, start date: YYYY-MM-DD, <connection summary>. Target service: <title>". The
     * enabled or disabled word comes from PhotoSyncPrefs, not from the autotransfer row.
     */
    val autotransferInfo: String
        get() {
            var emptyMessage = "No autotransfer"
            val autotransfer = getAutotransfer()
            if (autotransfer != null) {
                emptyMessage = "Found 1 "
                emptyMessage += if (PhotoSyncPrefs.isAutoTransferEnabled()) "enabled " else "disabled "
                emptyMessage += " autotransfer"
                var service: PhotoSyncService? = null
                try {
                    // target is stored as text. A non-numeric value, such as the cleared value
                    // that disableAutotransferIfConfigurationNoLongerExists writes, throws
                    // NumberFormatException, which is caught; service then stays null and the text
                    // reads "No target service found".
                    service = serviceWithId(autotransfer.target.toLong())
                } catch (ex: NumberFormatException) {
                    // ignore
                }
                val targetInfo = if (service != null) ". Target service: " + service.title else ". No target service found"

                // Only types 0 to 4 append a type, a start date, a connection summary and the
                // target. Any other value, such as 99, leaves the text at the count and the
                // enabled or disabled part.
                when (autotransfer.transfertype) {
                    0 -> {
                        emptyMessage += ". Type: new photo or video"
                        // The same date is passed three times because each conversion refers to
                        // its own argument index: %1$tY gives the four-digit year, %2$tm the
                        // two-digit month and %3$td the two-digit day.
                        emptyMessage += String.format(", start date: %1\$tY-%2\$tm-%3\$td", autotransfer.startDate, autotransfer.startDate, autotransfer.startDate)
                        emptyMessage += ", " + autotransfer.getConnectionSummary() + targetInfo
                    }
                    1 -> {
                        emptyMessage += ". Type: reach Wi-Fi"
                        emptyMessage += String.format(", start date: %1\$tY-%2\$tm-%3\$td", autotransfer.startDate, autotransfer.startDate, autotransfer.startDate)
                        emptyMessage += ", " + autotransfer.getConnectionSummary() + targetInfo
                    }
                    2 -> {
                        emptyMessage += ". Type: reach geofence"
                        emptyMessage += String.format(", start date: %1\$tY-%2\$tm-%3\$td", autotransfer.startDate, autotransfer.startDate, autotransfer.startDate)
                        emptyMessage += ", " + autotransfer.getConnectionSummary() + targetInfo
                    }
                    3 -> {
                        emptyMessage += ". Type: connect to charger"
                        emptyMessage += String.format(", start date: %1\$tY-%2\$tm-%3\$td", autotransfer.startDate, autotransfer.startDate, autotransfer.startDate)
                        emptyMessage += ", " + autotransfer.getConnectionSummary() + targetInfo
                    }
                    4 -> {
                        emptyMessage += ". Type: on schedule"
                        emptyMessage += String.format(", start date: %1\$tY-%2\$tm-%3\$td", autotransfer.startDate, autotransfer.startDate, autotransfer.startDate)
                        emptyMessage += ", " + autotransfer.getConnectionSummary() + targetInfo
                    }
                }
            }
            return emptyMessage
        }

    /**
     * Reads PhotoSyncPrefs.activeAutotransfer rather than getAutotransfer. Type 2 is the type that
     * autotransferInfo labels "reach geofence".
     */
    fun autotransferGeofenceExists(): Boolean {
        val autotransfer = PhotoSyncPrefs.activeAutotransfer
        if (autotransfer != null) {
            return autotransfer.transfertype == 2
        }
        return false
    }

    /**
     * True when the active autotransfer has any selected Wi-Fi networks, whatever its type.
     * Otherwise it is true only for type 1 ("reach Wi-Fi") or type 2 ("reach geofence"). With no
     * active autotransfer it is false.
     */
    fun autotransferNeedingLocationPermissionExists(): Boolean {
        val autotransfer = PhotoSyncPrefs.activeAutotransfer
        if (autotransfer != null) {
            if (autotransfer.getWifiNetworksForWifiAutotransfer().size > 0) {
                return true
            }
            return autotransfer.transfertype == 1 || autotransfer.transfertype == 2
        }
        return false
    }

    /**
     * True only when an active autotransfer exists and has at least one Wi-Fi network selected for
     * it.
     */
    fun autotransferWithSelectedWifiNetworksExists(): Boolean {
        val autotransfer = PhotoSyncPrefs.activeAutotransfer
        if (autotransfer != null) {
            return autotransfer.getWifiNetworksForWifiAutotransfer().size > 0
        }
        return false
    }

    /**
     * A null id does nothing. Otherwise every queue row with that media store id is removed, so
     * duplicate rows go together in one query remove.
     */
    fun deleteQueuedAutotransferEntry(mediaStoreId: Long?) {
        if (mediaStoreId != null) {
            val queryBuilder = autotransferQueueBox.query()
            queryBuilder.equal(AutotransferQueue_.mediastoreId, mediaStoreId)
            queryBuilder.build().remove()
        }
    }

    /**
     * Returns the first queue row for the media store id, or null. isQueuedForAutotransfer and
     * removeFileFromAutotransferQueue both build on it.
     */
    fun queuedAutotransferEntryWithId(mediaStoreId: Long): AutotransferQueue? {
        return autotransferQueueBox.query().equal(AutotransferQueue_.mediastoreId, mediaStoreId).build().findFirst()
    }

    fun getAutotransferQueue(): List<AutotransferQueue> {
        // Returns the whole queue ordered ascending by its sequence field.
        return autotransferQueueBox.query().order(AutotransferQueue_.sequence).build().find()
    }

    /**
     * Clears the autotransfer target when its configuration no longer exists among the service's
     * non-disabled configurations. If either stored id is not numeric, the method returns without
     * changes. Ids of 0 or below, or a target service id that no longer resolves, also leave
     * everything as it is. Example: target "3" and targetConfiguration "12", where configuration
     * 12 was just disabled: configurationForService skips disabled rows and returns null, so both
     * fields are cleared and automatic transfer is switched off.
     */
    fun disableAutotransferIfConfigurationNoLongerExists() {
        val autotransfer = getAutotransfer()
        if (autotransfer != null) {
            val targetConfigurationId: Long
            val targetId: Long
            try {
                targetConfigurationId = autotransfer.targetConfiguration.toLong()
                targetId = autotransfer.target.toLong()
            } catch(ex: NumberFormatException) {
                // Just ignore
                return
            }
            if (targetId > 0 && targetConfigurationId > 0) {
                val service = serviceWithId(targetId)
                if (service != null) {
                    val config = configurationForService(service, targetConfigurationId)
                    if (config == null) {
                        autotransfer.target = ""
                        autotransfer.targetConfiguration = ""
                        autotransfer.save()
                        if (PhotoSyncPrefs.isAutoTransferEnabled()) {
                            // Switched off only when it is currently on, so an already disabled
                            // preference is not written again.
                            PhotoSyncPrefs.setBoolPreference("pref_key_auto_transfer", false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Same check for quick transfer. The configuration id preference defaults to "0"; a
     * non-numeric value is caught and also leaves the id at 0. An id of 0 means no check is made
     * at all.
     */
    fun disableQuicktransferIfConfigurationNoLongerExists() {
        val quickTransferService = PhotoSyncPrefs.quickTransferService
        if (quickTransferService != null) {
            var configurationId: Long = 0
            try {
                configurationId = PhotoSyncPrefs.getStringPreference("pref_key_quick_transfer_configuration", "0").toLong()
            } catch (ex: NumberFormatException) {
                // ignore
            }
            if (configurationId > 0) {
                val config = configurationForService(quickTransferService, configurationId)
                if (config == null) {
                    // All four quick-transfer preferences are reset together, so quick transfer is
                    // left both off and without a service or configuration pointing at the missing
                    // entry.
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_configuration", "")
                    PhotoSyncPrefs.setStringPreference("pref_key_quick_transfer_service", "")
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer_enabled", false)
                    PhotoSyncPrefs.setBoolPreference("pref_key_quick_transfer", false)
                }
            }
        }
    }

    /**
     * A null file is never reported as queued.
     */
    fun isQueuedForAutotransfer(mediaFile: MediaFile?): Boolean {
        return if (mediaFile != null) queuedAutotransferEntryWithId(mediaFile.mediaStoreId) != null else false
    }

    /**
     * Deletes only the first matching queue row. deleteQueuedAutotransferEntry removes every row
     * that has the id.
     */
    fun removeFileFromAutotransferQueue(mediaFile: MediaFile) {
        val autotransferQueue = queuedAutotransferEntryWithId(mediaFile.mediaStoreId)
        if (autotransferQueue != null) {
            autotransferQueue.delete()
        }
    }

    /**
     * Returns 1 when it adds a queue row and 0 when the file is null or already queued, so callers
     * can add up the results over many files to count new entries. A null file path is stored as
     * an empty string.
     */
    fun queueFileForAutotransfer(mediaFile: MediaFile?): Int {
        if (mediaFile != null) {
            if (!isQueuedForAutotransfer(mediaFile)) {
                var filePath = mediaFile.filePath
                if (filePath == null) {
                    filePath = ""
                }
                AutotransferQueue(0, 0, filePath, mediaFile.mediaStoreId, 0).save()
                return 1
            }
        }
        return 0
    }

    /**
     * Empties the whole autotransfer queue, for every file.
     */
    fun deleteQueuedAutotransferEntries() {
        autotransferQueueBox.removeAll()
    }

    fun removeSchedule(schedule: Schedule) {
        scheduleBox.remove(schedule)
    }

    /**
     * Removes every Location row, whichever autotransfer it is linked to.
     */
    fun deleteLocationsForAutotransfer() {
        locationBox.removeAll()
    }

    /**
     * Runs the schedule cleanup first, then returns every schedule whose periodUnit is not 5. Rows
     * with periodUnit 5 are the ones getOnetimeSchedules returns instead.
     */
    fun getSchedules(): List<Schedule> {
        fixEndlessScheduleList()
        return scheduleBox.query().notEqual(Schedule_.periodUnit, 5).build().find()
    }

    /**
     * Acts only when there are more than 50 Schedule rows. It keeps the first 50 rows in store
     * order, empties the box, drops rows whose listed fields all equal an earlier kept row, and
     * saves the rest as new rows. Rows beyond the first 50 are not carried over. Example: 120 rows
     * whose first 50 hold 4 distinct field combinations leave 4 schedules.
     */
    private fun fixEndlessScheduleList() {
        val count = scheduleBox.query().build().count()
        if (count > 50) {
            val scheduleList = scheduleBox.query().build().find(0, 50)
            scheduleBox.removeAll()
            val reducedList: MutableList<Schedule> = ArrayList()
            for (schedule in scheduleList) {
                // A linear scan per row is enough because the list is capped at 50. The periodUnit
                // comparison appears twice, which does not change the result.
                val foundSchedule = reducedList.firstOrNull { x ->
                    x.periodUnit == schedule.periodUnit &&
                            x.periodValue == schedule.periodValue &&
                            x.autotransferId == schedule.autotransferId &&
                            x.dayOfMonthValue == schedule.dayOfMonthValue &&
                            x.daysOfWeekValue == schedule.daysOfWeekValue &&
                            x.monthDayOfWeek == schedule.monthDayOfWeek &&
                            x.monthlyMonth == schedule.monthlyMonth &&
                            x.monthlyOption == schedule.monthlyOption &&
                            x.nthWeekdayOfMonth == schedule.nthWeekdayOfMonth &&
                            x.periodUnit == schedule.periodUnit &&
                            x.startTimeHour == schedule.startTimeHour &&
                            x.startTimeMinute == schedule.startTimeMinute &&
                            x.startDate == schedule.startDate
                }
                if (foundSchedule == null) {
                    reducedList.add(schedule)
                }
            }
            for (schedule in reducedList) {
                // The old rows were deleted by removeAll, so each kept schedule is reset to id 0
                // and gets a fresh id when saved. Any caller still holding an old id will no
                // longer find it.
                schedule.id = 0
                schedule.save()
            }
        }
    }

    /**
     * Returns at most 20 schedules with periodUnit 5, in store order. Any of them whose
     * nextSchedule is null is deleted from the store and left out of the result. The loop runs
     * over the original query result while removing from a copy, so the list being iterated never
     * changes during the loop.
     */
    fun getOnetimeSchedules(): List<Schedule> {
        fixEndlessScheduleList()
        val oneTimeSchedules = scheduleBox.query().equal(Schedule_.periodUnit, 5).build().find(0, 20)
        val onetimeSchedulesInner: MutableList<Schedule> = ArrayList(oneTimeSchedules)
        for (schedule in oneTimeSchedules) {
            if (schedule.nextSchedule == null) {
                onetimeSchedulesInner.remove(schedule)
                removeSchedule(schedule)
            }
        }
        return onetimeSchedulesInner
    }

    /**
     * Titles are unique regardless of case: if one already exists, nothing is saved and null is
     * returned. Otherwise the new location is saved, linked to the autotransfer's id, and returned
     * with its assigned id.
     */
    fun addLocationForAutotransfer(latitude: Double, longitude: Double, title: String, radius: Double, autotransfer: Autotransfer): Location? {
        if (locationWithTitle(title) != null) {
            return null
        }
        val location = Location(0, latitude, longitude, radius, title, autotransfer.id)
        location.save()
        return location
    }

    /**
     * Case-insensitive exact match on the title. Returns the first match or null.
     */
    fun locationWithTitle(title: String): Location? {
        return locationBox.query().equal(Location_.title, title, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst()
    }

    fun getLocations(): List<Location> {
        return locationBox.query().build().find()
    }

    @get:JvmName("keypairsValue")
    val keypairs: List<Keypair>
        get() = keyPairBox.query().build().find()

    /**
     * Returns the key pair only when exactly one row matches the id. Since ids are unique, in
     * practice that is whenever the row exists.
     */
    fun keypairWithId(keypairId: Long): Keypair? {
        val keypairs = keyPairBox.query().equal(Keypair_.id, keypairId).build().find()
        return if (keypairs.size == 1) keypairs.first() else null
    }

    /**
     * Appends one timestamped log row with the given status and message. There is no cap or
     * cleanup here.
     */
    fun addAutotransferLogEntry(status: Int, message: String) {
        AutotransferLog(0, Date(), status, message).save()
    }

    /**
     * The master service list that most service lookups here build on. It is sorted by
     * customsequence and then by sequence, filtered, and reduced to one row per title. The first
     * row in sort order wins, and titles are compared with their case kept: two "FTP" rows give
     * one entry, but "FTP" and "ftp" would both remain.
     */
    val allservices: List<PhotoSyncService>
        get() {
            val list = servicesBox.query().order(PhotoSyncService_.customsequence).order(PhotoSyncService_.sequence).build().find()
            // maintenance40Filter removes the titles hidden while PhotoSyncPrefs.isRelease40 is
            // set. disabledServicesFilter then removes services that are blocked for both push and
            // pull.
            val filteredList = list.maintenance40Filter().disabledServicesFilter()
            val uniqueIdentifiers: MutableSet<String> = HashSet()
            val uniqueList: MutableList<PhotoSyncService> = ArrayList()
            for (service in filteredList) {
                if (uniqueIdentifiers.add(service.title)) {
                    uniqueList.add(service)
                }
            }
            return uniqueList
        }

    @get:JvmName("allconfigurationsValue")
    val allconfigurations: List<ServiceConfiguration>
        get() = serviceConfigurationsBox.query().build().find()

    /**
     * A null id returns null. Otherwise the configuration is returned only when exactly one row
     * has that id.
     */
    fun configurationWithId(configurationId: Long?): ServiceConfiguration? {
        if (configurationId != null) {
            val configuration = serviceConfigurationsBox.query().equal(ServiceConfiguration_.id, configurationId).build().find()
            if (configuration.size == 1) {
                return configuration.first()
            }
        }
        return null
    }

    /**
     * Matches configurationIdentifier regardless of case and returns the first hit. It searches
     * every stored configuration, including disabled ones.
     */
    fun configurationWithName(name: String): ServiceConfiguration? {
        val configs = allconfigurations
        val filteredConfigs = configs.filter { x -> x.configurationIdentifier.lowercase() == name.lowercase() }
        if (filteredConfigs.isEmpty()) {
           return null
       }
        return filteredConfigs.first()
    }

    fun getAllServices(): List<PhotoSyncService> {
        return allservices
    }

    /**
     * Every Sent row in store order. getAllSent only forwards to this.
     */
    fun getSentFiles(): List<Sent> {
        return sentBox.query().build().find()
    }

    fun getAllSent(): List<Sent> {
        return getSentFiles()
    }

    /**
     * Every Received row in store order. getAllReceived only forwards to this.
     */
    fun getReceivedFiles(): List<Received> {
        return receivedBox.query().build().find()
    }

    /**
     * All camera queue items, oldest first by their created date.
     */
    val queuedCameraItems: List<CameraQueueItem>
        get() = cameraQueuedBox.query().order(CameraQueueItem_.created).build().find()

    /**
     * queueType must match exactly, while the session is compared regardless of case. Results are
     * oldest first.
     */
    fun queuedCameraItemsFor(queueType: Long, session: String): List<CameraQueueItem> {
        return cameraQueuedBox.query().equal(CameraQueueItem_.queueType, queueType).equal(CameraQueueItem_.session, session, QueryBuilder.StringOrder.CASE_INSENSITIVE).order(CameraQueueItem_.created).build().find()
    }

    /**
     * Stores a new camera queue item with its progress set to -1f. ObjectBox writes the assigned
     * id into the object on put, so the returned item can be used for later lookups by id.
     */
    fun queueCameraItem(filepath: String, queueType: Long, mediaType: Long, size: Long, progress: Float, session: String, created: Date): CameraQueueItem? {
        val cameraQueueItem = CameraQueueItem(0, filepath, mediaType, queueType, created, size, -1f, 0, "", session)
        cameraQueuedBox.put(cameraQueueItem)
        return cameraQueueItem
    }

    /**
     * Records a camera recording stamped with the current time. put assigns its id into the
     * returned object.
     */
    fun addCameraRecording(filepath: String, mediaType: Long): CameraRecording {
        val cameraRecording = CameraRecording(0, filepath, mediaType, Date())
        cameraRecordingBox.put(cameraRecording)
        return cameraRecording
    }

    /**
     * Returns the recording with this id, or null when none exists.
     */
    fun cameraRecordingWithId(id: Long): CameraRecording? {
        val recordings = cameraRecordingBox.query().equal(CameraRecording_.id, id).build().find()
        return if (recordings.isEmpty()) null else recordings.first()
    }

    fun getCameraRecordings(): List<CameraRecording> {
        return cameraRecordingBox.query().order(CameraRecording_.created).build().find()
    }

    /**
     * Removes every queued item whose path matches regardless of case and whose queueType matches.
     * Nothing is written when there is no match.
     */
    fun removeQueuedCameraItem(fullPath: String, queueType: Long) {
        val queuedCameraItems = cameraQueuedBox.query()
                .equal(CameraQueueItem_.fullpath, fullPath, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .equal(CameraQueueItem_.queueType, queueType)
                .build().find()
        if (queuedCameraItems.isNotEmpty()) {
            cameraQueuedBox.remove(queuedCameraItems)
        }
    }

    /**
     * Matches on path only, regardless of case, across all queue types.
     */
    fun queuedCameraItemExists(fullPath: String): Boolean {
        val queuedCameraItems = cameraQueuedBox.query().equal(CameraQueueItem_.fullpath, fullPath, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
        return queuedCameraItems.isNotEmpty()
    }

    fun getAllReceived(): List<Received> {
        return getReceivedFiles()
    }

    /**
     * Gives a service that supports several configurations its first default configuration, but
     * only when it has no non-disabled configuration. A service left with only disabled
     * configurations therefore gets a new one. Defaults are picked by the lowercased title: port
     * 21 for "ftp", 80 for "webdav", 443 for "amazons3", "wasabi", "backblaze" and "teracloud",
     * 445 for "filesservice", 2342 for "photoprism". Each default is named from its string
     * resource plus " 1".
     */
    fun initMultipleConfigurationService(service: PhotoSyncService) {
        val configurations = configurationsForService(service)
        if (service.supportsMultipleConfigurations && configurations.isEmpty()) {
            when (service.title.lowercase()) {
                "ftp" -> {
                    // Each branch saves the configuration first and then adds it to the service's
                    // relation and saves the service. This way the configuration already has its
                    // id when the relation is written.
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 21, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.ftp) + " 1", 1, "ftp", 0, "", "", "automatic", "UTF-8")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "webdav" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.webdav) + " 1", 1, "http", 0, "", "", "", "")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "amazons3" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.amazons3) + " 1", 1, "s3", 0, "", "", "passive", "UTF-8")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "wasabi" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.wasabi) + " 1", 1, "wasabi", 0, "", "", "passive", "UTF-8")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "backblaze" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.backblaze) + " 1", 1, "backblaze", 0, "", "", "passive", "UTF-8")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "filesservice" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, true, false, "%1\$s.%2\$s", 0, 0, "", 445, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.filesservice) + " 1", 1, "", 0, "", "", "", "")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "teracloud" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 443, "", "", "", true, "name_asc", "", "", "", "", "", resourceTranslation(R.string.teracloud) + " 1", 1, "https", 0, "", "", "", "")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                "photoprism" -> {
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 2342, "admin", "", "/originals", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.photoprism) + " 1", 1, "http", 0, "", "", "", "")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
                else -> {
                    // Any title not listed above, "smb" included, gets these defaults: port 445,
                    // named after the smb string resource.
                    val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                            "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 445, "", "", "", false, "name_asc", "", "", "", "", "", resourceTranslation(R.string.smb) + " 1", 1, "automatic", 0, "", "", "", "")
                    configuration.save()
                    service.configurations.add(configuration)
                    service.save()
                }
            }
        }
    }

    /**
     * Returns the service's configurations that are not disabled, in the relation's order.
     * configurationForService and initMultipleConfigurationService rely on this filter.
     */
    fun configurationsForService(service: PhotoSyncService): List<ServiceConfiguration> {
        val items: MutableList<ServiceConfiguration> = ArrayList()
        for (configuration in service.configurations) {
            if (!configuration.isDisabled) {
                items.add(configuration)
            }
        }
        return items
    }

    /**
     * Returns a mutable copy of the service's configured configurations, so callers can change the
     * list without touching the relation.
     */
    fun configuredConfigurationsForService(service: PhotoSyncService): MutableList<ServiceConfiguration> {
        return service.getConfiguredConfigurations().toMutableList()
    }

    fun isServiceConfigured(service: PhotoSyncService): Boolean {
        return configuredConfigurationsForService(service).isNotEmpty()
    }

    /**
     * False for a null service or one with no configurations. Otherwise it ANDs isConfigured over
     * getConfiguredConfigurations, so an empty list of configured configurations still gives true.
     */
    fun allServiceConfigurationsAreConfigured(service: PhotoSyncService?): Boolean {
        if (service == null || service.getConfigurationCount() == 0) {
            return false
        } else {
            var configured = true
            val configurations = service.getConfiguredConfigurations()
            for (configuration in configurations) {
                configured = configured && configuration.isConfigured
            }
            return configured
        }
    }

    /**
     * Keeps services that are enabled, can send, and are not in the MDM list of disabled push
     * services. The MDM list is checked against the lowercased title.
     */
    fun getSendServices(): List<PhotoSyncService> {
        val enabledServices = allservices
        val sendServices: MutableList<PhotoSyncService> = ArrayList()
        for (service in enabledServices) {
            if (service.isEnabled && service.canSend) {
                if (!MDMManager.disabledPushServices.contains(service.title.lowercase())) {
                    sendServices.add(service)
                }
            }
        }
        return sendServices
    }

    /**
     * Same rules as getSendServices, and also leaves out any service whose title equals the
     * current service's title regardless of case.
     */
    fun getCrossTransferServices(currentService: PhotoSyncService): MutableList<PhotoSyncService> {
        val enabledServices = allservices
        val crossTransferServices: MutableList<PhotoSyncService> = ArrayList()
        for (service in enabledServices) {
            if (service.isEnabled && service.canSend) {
                if (!MDMManager.disabledPushServices.contains(service.title.lowercase()) && !(service.title.lowercase() == currentService.title.lowercase())) {
                    crossTransferServices.add(service)
                }
            }
        }
        return crossTransferServices
    }

    /**
     * Receive counterpart of getSendServices: the service must be enabled and able to receive, and
     * must not be in the MDM list of disabled pull services.
     */
    fun getReceiveServices(): List<PhotoSyncService> {
        val enabledServices = allservices
        val sendServices: MutableList<PhotoSyncService> = ArrayList()
        for (service in enabledServices) {
            if (service.isEnabled && service.canReceive) {
                if (!MDMManager.disabledPullServices.contains(service.title.lowercase())) {
                    sendServices.add(service)
                }
            }
        }
        return sendServices
    }

    /**
     * A lookup map keyed by sent full path, where every value is true. Several Sent rows with the
     * same path end up as one key.
     */
    val allSentFiles: HashMap<String, Boolean>
        get() {
            val sentFiles = HashMap<String, Boolean>()
            for (sent in getSentFiles()) {
                sentFiles[sent.fullpath] = true
            }
            return sentFiles
        }

    /**
     * Keeps services that are web services, can receive, and have at least one configured
     * configuration. Neither isEnabled nor the MDM lists are checked here.
     */
    fun getConfiguredReceiveWebServices(): List<PhotoSyncService> {
        val enabledServices = allservices
        val sendServices: MutableList<PhotoSyncService> = ArrayList()
        for (service in enabledServices) {
            if (service.isWebService && service.canReceive && isServiceConfigured(service)) {
                sendServices.add(service)
            }
        }
        return sendServices
    }

    /**
     * Clears both histories at once, so afterwards both isNew overloads report every file as new.
     */
    fun deleteAllSentEntries() {
        sentBox.removeAll()
        receivedBox.removeAll()
    }

    /**
     * The flag is saved before the checks below run. Those checks reload the service and filter
     * its configurations by isDisabled, so an autotransfer or quick transfer that points at this
     * configuration is then cleared.
     */
    fun disableConfiguration(config: ServiceConfiguration) {
        config.isDisabled = true
        config.save()
        disableAutotransferIfConfigurationNoLongerExists()
        disableQuicktransferIfConfigurationNoLongerExists()
    }

    /**
     * Looks only among non-disabled configurations, so a disabled configuration with a matching id
     * gives null. Both disable*IfConfigurationNoLongerExists methods depend on that.
     */
    fun configurationForService(service: PhotoSyncService, configuration: Long): ServiceConfiguration? {
        for (serviceConfiguration in configurationsForService(service)) {
            if (serviceConfiguration.id == configuration) {
                return serviceConfiguration
            }
        }
        return null
    }

    /**
     * Queries the store directly instead of going through the relation. It returns the
     * non-disabled configuration of the service with the lowest sequence, or null.
     */
    fun firstConfigurationForService(service: PhotoSyncService): ServiceConfiguration? {
        val queryBuilder = serviceConfigurationsBox.query()
        queryBuilder.order(ServiceConfiguration_.sequence)
        queryBuilder.equal(ServiceConfiguration_.isDisabled, false)
        queryBuilder.equal(ServiceConfiguration_.serviceId, service.id)
        return queryBuilder.build().findFirst()
    }

    /**
     * Deletes every configuration in the relation, disabled ones included, and then clears any
     * autotransfer or quick-transfer setting that pointed at one of them.
     */
    fun deleteConfigurationsForService(service: PhotoSyncService) {
        for (serviceConfiguration in service.configurations) {
            serviceConfiguration.delete()
        }
        disableAutotransferIfConfigurationNoLongerExists()
        disableQuicktransferIfConfigurationNoLongerExists()
    }

    /**
     * The configuration is removed from its parent's relation and the parent is saved before the
     * row is deleted, so the parent is not left listing a deleted id.
     */
    fun deleteServiceConfiguration(serviceConfiguration: ServiceConfiguration) {
        val parentService = serviceConfiguration.service.target
        parentService.configurations.removeById(serviceConfiguration.id)
        parentService.save()
        serviceConfiguration.delete()
    }

    /**
     * Toggles whether a remote file counts as received, matching rows by path and service
     * identifier regardless of case. With no match, a Received row is added in either case. With a
     * match, status false adds another row and status true removes every match, so
     * isNew(RemoteFile) returns true again.
     */
    fun setNewAndSave(status: Boolean, remoteFile: RemoteFile) {
        val entities = receivedBox.query().equal(Received_.fullpath, remoteFile.fullpath, QueryBuilder.StringOrder.CASE_INSENSITIVE).equal(Received_.serviceInfo, remoteFile.serviceIdentifier, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
        if (entities.size > 0) {
            if (status == false) {
                val received = Received(0, remoteFile.fullpath, remoteFile.serviceIdentifier, remoteFile.length, Date())
                received.save()
            } else {
                receivedBox.remove(entities)
            }
        } else {
            val received = Received(0, remoteFile.fullpath, remoteFile.serviceIdentifier, remoteFile.length, Date())
            received.save()
        }
    }

    /**
     * Adds one Received row per file in a single put. Files that are already recorded are not
     * checked for, so repeated calls create duplicate rows.
     */
    fun addReceived(mediafiles: List<RemoteFile>) {
        val records: MutableList<Received> = ArrayList()
        for (mediafile in mediafiles) {
            val received = Received(0, mediafile.fullpath, mediafile.serviceIdentifier, mediafile.length, Date())
            records.add(received)
        }
        receivedBox.put(records)
    }

    /**
     * Collects the matching rows for all files first and then removes them in one call. Matching
     * uses path and service identifier, regardless of case.
     */
    fun removeReceived(mediafiles: List<RemoteFile>) {
        val entities: MutableList<Received> = ArrayList()
        for (mediafile in mediafiles) {
            val entitiesSubSet = receivedBox.query().equal(Received_.fullpath, mediafile.fullpath, QueryBuilder.StringOrder.CASE_INSENSITIVE).equal(Received_.serviceInfo, mediafile.serviceIdentifier, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
            entities.addAll(entitiesSubSet)
        }
        receivedBox.remove(entities)
    }

    /**
     * Matches Sent rows by file path only, regardless of case, so rows for the same path under
     * another media store id are removed as well.
     */
    fun removeSent(mediafiles: List<MediaFile>) {
        val entities: MutableList<Sent> = ArrayList()
        for (mediafile in mediafiles) {
            val entitiesSubSet = sentBox.query().equal(Sent_.fullpath, mediafile.filePath, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
            entities.addAll(entitiesSubSet)
        }
        sentBox.remove(entities)
    }

    /**
     * Adds one Sent row per file in a single put, without checking for existing rows. A null path
     * is stored as "", which is what deleteEmptySentEntries later removes.
     */
    fun addSent(mediafiles: List<MediaFile>) {
        val sentItems: MutableList<Sent> = ArrayList()
        for (mediafile in mediafiles) {
            val sent = Sent(0, mediafile.mediaStoreId, mediafile.filePath ?: "", mediafile.size, Date(), 0)
            sentItems.add(sent)
        }
        sentBox.put(sentItems)
    }

    /**
     * Only rows that have the delete flag set are loaded. They are written back in one put after
     * the flag is cleared.
     */
    fun removeDeleteFlags() {
        val deleteList = sentBox.query().equal(Sent_.delete, true).build().find()
        if (deleteList.size > 0) {
            for (sent in deleteList) {
                sent.delete = false
            }
            sentBox.put(deleteList)
        }
    }

    /**
     * Marks a local file as sent (status false) or as new again (status true), keyed by media
     * store id. With status false a Sent row stamped with the file's modified date is always
     * added. With status true any existing rows are removed. When emitTransactionCompleted is set
     * and status is false, the file's autotransfer queue entries are removed too. The same call
     * repeats for each attached asset, and a null asset throws at the !!.
     */
    fun setNew(mf: MediaFile, status: Boolean, emitTransactionCompleted: Boolean) {
        val entities = sentBox.query().equal(Sent_.mediastoreId, mf.mediaStoreId).build().find()
        if (entities.size > 0) {
            if (status == false) {
                var filePath: String = mf.filePath ?: ""
                val sent = Sent(0, mf.mediaStoreId, filePath, mf.size, Date(), 0, mf.modified)
                sent.save()
            } else {
                sentBox.remove(entities)
            }
        } else {
            var filePath: String = mf.filePath ?: ""
            val sent = Sent(0, mf.mediaStoreId, filePath, mf.size, Date(), 0, mf.modified)
            sent.save()
        }
        if (emitTransactionCompleted && status == false) {
            deleteQueuedAutotransferEntry(mf.mediaStoreId)
        }
        for (assetMediaFile in mf.assets) {
            setNew(assetMediaFile!!, status, emitTransactionCompleted)
        }
    }

    /**
     * Works like setNew, but also stores a delete flag taken from deleteType. "photos_videos"
     * flags every file, "photos_only" only non-videos, and "videos_only" only videos; "none" or
     * any unknown value flags nothing. Example: a video with "photos_only" gets false. Assets are
     * handled recursively with the same deleteType.
     */
    fun setNewAndDeleteStatus(mf: MediaFile, status: Boolean, deleteType: String, emitTransactionCompleted: Boolean) {
        val entities = sentBox.query().equal(Sent_.mediastoreId, mf.mediaStoreId).build().find()
        val delete = when(deleteType) {
            "none" -> false
            "photos_videos" -> true
            "photos_only" -> if (!mf.isVideo()) true else false
            "videos_only" -> if (mf.isVideo()) true else false
            else -> false
        }
        if (entities.size > 0) {
            if (status == false) {
                var filePath: String = mf.filePath ?: ""
                val sent = Sent(0, mf.mediaStoreId, filePath, mf.size, Date(), 0, mf.modified, delete)
                sent.save()
            } else {
                sentBox.remove(entities)
            }
        } else {
            var filePath: String = mf.filePath ?: ""
            val sent = Sent(0, mf.mediaStoreId, filePath, mf.size, Date(), 0, mf.modified, delete)
            sent.save()
        }
        if (emitTransactionCompleted && status == false) {
            deleteQueuedAutotransferEntry(mf.mediaStoreId)
        }
        for (assetMediaFile in mf.assets) {
            setNewAndDeleteStatus(assetMediaFile!!, status, deleteType, emitTransactionCompleted)
        }
    }

    fun setError(mf: MediaFile){
    }

    /**
     * A file with no Sent row is new. Otherwise it is not new as soon as one row's modified time
     * equals the file's modified time, or equals epoch zero. Example: a row stored at 1000 ms and
     * a file now modified at 2000 ms means the file changed after it was sent, so it counts as
     * new. If the file's modified date is null, only rows stamped at epoch zero match.
     */
    fun isNew(mf: MediaFile): Boolean {
        val entities = sentBox.query().equal(Sent_.mediastoreId, mf.mediaStoreId).build().find()
        if (entities.size == 0) {
            return true
        } else {
            var isNew = true
            for (x in entities) {
                if ((x.modified.time == mf.modified?.time) || (x.modified.time == Date(0).time)) {
                    isNew = false
                    break
                }
            }
            return isNew
        }
    }

    /**
     * New simply means that no Received row matches the path and the service identifier,
     * regardless of case.
     */
    fun isNew(rf: RemoteFile): Boolean {
        val entities = receivedBox.query().equal(Received_.fullpath, rf.fullpath, QueryBuilder.StringOrder.CASE_INSENSITIVE).equal(Received_.serviceInfo, rf.serviceIdentifier, QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
        return entities.size == 0
    }

    /**
     * Turns Sent rows flagged for deletion into media URIs. Rows whose media can no longer be
     * found in VisualMediaStore, or that have a null URI, are skipped, so the result can be
     * shorter than the flagged list.
     */
    fun mediaObjectsMarkedForDeletion(): List<Uri> {
        val deleteList = sentBox.query().equal(Sent_.delete, true).build().find()
        val uriList: MutableList<Uri> = ArrayList()
        for (sent in deleteList) {
            val mediaFile = VisualMediaStore.getMediaFileWithId(sent.mediastoreId)
            val uri: Uri? = mediaFile?.uri
            if (uri != null) {
                uriList.add(uri)
            }
        }
        return uriList
    }

    /**
     * Removes the Sent rows whose path is empty, such as those addSent stores for a file with no
     * path.
     */
    fun deleteEmptySentEntries() {
        val entities = sentBox.query().equal(Sent_.fullpath, "", QueryBuilder.StringOrder.CASE_INSENSITIVE).build().find()
        sentBox.remove(entities)
    }

    /**
     * A service is dropped only when MDM disables it for both push and pull. A service blocked in
     * one direction stays listed and is filtered later by getSendServices or getReceiveServices.
     */
    private fun List<PhotoSyncService>.disabledServicesFilter(): List<PhotoSyncService> {
        val filteredList: MutableList<PhotoSyncService> = mutableListOf()
        for (service in this) {
            if (!(MDMManager.disabledPushServices.contains(service.title.lowercase()) && MDMManager.disabledPullServices.contains(service.title.lowercase())) ) {
                filteredList.add(service)
            }
        }
        return filteredList
    }

    /**
     * While PhotoSyncPrefs.isRelease40 is set, the listed titles are hidden, compared in
     * lowercase. Otherwise the list is returned unchanged.
     */
    private fun List<PhotoSyncService>.maintenance40Filter(): List<PhotoSyncService> {
        if (PhotoSyncPrefs.isRelease40) {
            return this.filter { x ->
                        (x.title.lowercase() != "adobecloud") && (x.title.lowercase() != "teracloud") &&
                            (x.title.lowercase() != "camera") && (x.title.lowercase() != "usb_camera") &&
                            (x.title.lowercase() != "canon") && (x.title.lowercase() != "fuji") && (x.title.lowercase() != "sony") &&
                            (x.title.lowercase() != "lumix") && (x.title.lowercase() != "olympus") && (x.title.lowercase() != "nikon") &&
                            (x.title.lowercase() != "pcloud") && (x.title.lowercase() != "backblaze") &&
                            (x.title.lowercase() != "wasabi") &&
                            (x.title.lowercase() != "amazons3") && (x.title.lowercase() != "filesservice")
            }
        } else {
            return this
        }
    }

    /**
     * The filtered, de-duplicated allservices list, reduced to services whose isEnabled is true.
     * getServices only forwards to this.
     */
    val enabledServices: List<PhotoSyncService>
        get() {
            val enabledServices = allservices
            val filteredList: MutableList<PhotoSyncService> = mutableListOf()
            for (service in enabledServices) {
                if (service.isEnabled) {
                    filteredList.add(service)
                }
            }
            return filteredList
        }

    fun getServices(): List<PhotoSyncService> {
        return enabledServices
    }

    /**
     * Looks the id up in the whole box, so services hidden from allservices are still found here.
     */
    fun serviceWithId(serviceId: Long): PhotoSyncService? {
        val services = servicesBox.query().equal(PhotoSyncService_.id, serviceId).build().find()
        return services.firstOrNull()
    }

    /**
     * Null returns null. The name goes through checkServiceName aliases and is matched against
     * allservices titles regardless of case. Example: "s3" becomes "amazons3" and matches
     * "AmazonS3". Services hidden by the filters are not found.
     */
    fun serviceWithTitle(serviceName: String?): PhotoSyncService? {
        if (serviceName == null) {
            return null
        }
        val services = allservices
        val filteredServices = services.filter { x -> x.title.lowercase() == checkServiceName(serviceName).lowercase() }
        if (filteredServices.isEmpty()) {
            return null
        }
        return filteredServices.first()
    }

    /**
     * Custom filenames sorted by name. The subfolder getter below follows the same pattern.
     */
    fun getCustomFilenames(): List<CustomFilename> {
        return customFilenameBox.query().order(CustomFilename_.name).build().find()
    }

    fun deleteAllCustomFilenames() {
        customFilenameBox.removeAll()
    }

    fun deleteAllCustomSubfolders() {
        customSubfolderBox.removeAll()
    }

    fun getCustomSubfolders(): List<CustomSubfolder> {
        return customSubfolderBox.query().order(CustomSubfolder_.name).build().find()
    }

    @get:JvmName("manualDevicesValue")
    val manualDevices: List<ManualDevice>
        get() = manualDeviceBox.query().order(ManualDevice_.devicename).build().find()

    /**
     * Returns the manual device with this id, or null when none exists.
     */
    fun manualDeviceWithId(deviceId: Long): ManualDevice? {
        return manualDeviceBox.query().equal(ManualDevice_.id, deviceId).build().findFirst()
    }

    fun deleteAllManualDevices() {
        manualDeviceBox.removeAll()
    }

    /**
     * Adds up filesize over every RemoteCache row. An empty cache sums to 0.
     */
    @get:JvmName("remoteCacheSizeValue")
    val remoteCacheSize: Long
        get() = remoteCacheBox.query().build().property(RemoteCache_.filesize).sum()

    /**
     * Orders by added ascending and deletes the first row, which is the entry with the smallest
     * added value. Does nothing when the cache is empty.
     */
    fun remoteOldestRemoteCache() {
        val queryBuilder = remoteCacheBox.query()
        queryBuilder.order(RemoteCache_.added)
        val remoteCache = queryBuilder.build().findFirst()
        remoteCache?.delete()
    }

    /**
     * Maps alternative service names onto stored titles, comparing the input in lowercase.
     * Example: "Phone" gives "ios" and "GooglePhotos" gives "googleplus". Any other input is
     * returned unchanged, with its original case.
     */
    fun checkServiceName(serviceName: String): String {
        return when(serviceName.lowercase()) {
            "phone" -> "ios"
            "s3" -> "amazons3"
            "googlephotos" -> "googleplus"
            else -> serviceName
        }
    }

    /**
     * Same lookup as serviceWithTitle without the null check. updateServices uses it to decide
     * whether a built-in service already exists.
     */
    fun serviceWithName(serviceName: String): PhotoSyncService? {
        val services = allservices
        val filteredServices = services.filter { x -> x.title.lowercase() == checkServiceName(serviceName).lowercase() }
        if (filteredServices.isEmpty()) {
            return null
        }
        return filteredServices.first()
    }

    /**
     * Brings the built-in service catalogue up to date. Each service is looked up by name and
     * created with defaults when absent. Its invalidCharacters, remotePathLoader and related
     * fields are then reassigned on every run, so rows created earlier pick up the current values.
     * Fixed sequences are assigned and all services are written in one put at the end. A
     * FileCorruptException from the store erases the database and restarts the app.
     */
    fun updateServices() {
        try {

            var computerService = serviceWithName("Computer")
            if (computerService == null) {
                // The default configuration is added to the new service's relation before the put.
                // ObjectBox puts new targets of a ToMany together with their owner, so one put
                // stores both.
                computerService = PhotoSyncService(0, false, true, true, true, true, true, "Computer", "computer", "com.elsavo.photosync.services.computer.ComputerSettingsFragment", "com.elsavo.photosync.services.computer.DeviceScannerFragment", "com.elsavo.photosync.services.computer.ComputerSendProvider", "", "", "", 2048, 1280, 800, 2048, 1280, 800, false, 1, 99, true, "", "", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.computer)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, true, false, "%1\$s.%2\$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "", false)
                computerService.configurations.add(serviceConfiguration)
                val storeIOS = ObjectBox.boxStore.boxFor(PhotoSyncService::class.java)
                storeIOS.put(computerService)
            }

            var iosService = serviceWithName("iOS")
            if (iosService == null) {
                iosService = PhotoSyncService(0, false, true, true, true, true, true, "iOS", "mobile", "com.elsavo.photosync.services.ios.IOSSettingsFragment", "com.elsavo.photosync.services.ios.DeviceScannerFragment", "com.elsavo.photosync.services.ios.IOSSendProvider", "", "", "", 2048, 1280, 800, 2048, 1280, 800, false, 2, 99, false, "", "", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.ios)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, true, false, "", "", false, true, false, "%1\$s.%2\$s", 0, 0, "", 0, "", "", "", false, "name_asc", "", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "", false)
                iosService.configurations.add(serviceConfiguration)

                servicesBox.put(iosService)
            }

            var webDavService = serviceWithName("WebDAV")
            if (webDavService == null) {
                webDavService = PhotoSyncService(0, true, true, true, true, true, true, "WebDAV", "webdav", "com.elsavo.photosync.services.webdav.WebDAVSettingsFragment", "","com.elsavo.photosync.services.webdav.WebDAVSendProvider", "com.elsavo.photosync.services.webdav.WebDAVConnectionFragment", "com.elsavo.photosync.services.webdav.WebDAVFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 3, 99, true, "com.elsavo.photosync.services.webdav.WebDAVRemoteFileBrowserFragment", "com.elsavo.photosync.services.webdav.WebDAVRESTClient", "<>:|?*\\")
                servicesBox.put(webDavService)
            }
            // This reassignment, like the ones below, reaches the stored row through the final
            // put, not through the put above it.
            webDavService.invalidCharacters = "<>:|?*\\"
            webDavService.remotePathLoader = WebDAVRemoteFileBrowserFragment::class.java.name

            var ftpService = serviceWithName("FTP")
            if (ftpService == null) {
                ftpService = PhotoSyncService(0, true, true, true, true, true, true, "FTP", "ftp", "com.elsavo.photosync.services.ftp.FTPSettingsFragment", "", "com.elsavo.photosync.services.ftp.FTPSendProvider", "com.elsavo.photosync.services.ftp.FTPConnectionFragment", "com.elsavo.photosync.services.ftp.FTPFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 6, 99, true, "com.elsavo.photosync.services.ftp.FTPRemoteFileBrowserFragment", "com.elsavo.photosync.services.ftp.FTPRESTClient", "<>:|?*\\")
                servicesBox.put(ftpService)
            }
            ftpService.invalidCharacters = "<>:|?*\\"
            ftpService.remotePathLoader = FTPRemoteFileBrowserFragment::class.java.name

            var smbService = serviceWithName("SMB")
            if (smbService == null) {
                smbService = PhotoSyncService(0, true, true, true, true, true, true, "SMB", "smb", "com.elsavo.photosync.services.smb.SMBSettingsFragment", "", "com.elsavo.photosync.services.smb.SMBSendProvider", "com.elsavo.photosync.services.smb.SMBConnectionFragment", "com.elsavo.photosync.services.smb.SMBFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 5, 99, true, "com.elsavo.photosync.services.smb.SMBRemoteFileBrowserFragment", "com.elsavo.photosync.services.smb.SMBRESTClient", "<>:|?*\\")
                servicesBox.put(smbService)
            }
            smbService.invalidCharacters = "<>:|?*\\"
            smbService.remotePathLoader = SMBRemoteFileBrowserFragment::class.java.name

            var amazonS3Service = serviceWithName("AmazonS3")
            if (amazonS3Service == null) {
                amazonS3Service = PhotoSyncService(0, true, true, true, true, true, true, "AmazonS3", "s3", "com.elsavo.photosync.services.s3.S3SettingsFragment", "", "com.elsavo.photosync.services.s3.S3SendProvider", "com.elsavo.photosync.services.s3.S3ConnectionFragment", "com.elsavo.photosync.services.s3.S3FolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 4, 99, true, "com.elsavo.photosync.services.s3.S3RemoteFileBrowserFragment", "com.elsavo.photosync.services.s3.S3RESTClient", "<>#|~[]{}^%`")
                servicesBox.put(amazonS3Service)
            }
            // S3 uses its own set of forbidden characters, different from the WebDAV, FTP and SMB
            // set.
            amazonS3Service.invalidCharacters = "<>#|~[]{}^%`"
            amazonS3Service.remotePathLoader = S3RemoteFileBrowserFragment::class.java.name

            var wasabiService = serviceWithName("Wasabi")
            if (wasabiService == null) {
                wasabiService = PhotoSyncService(0, true, true, true, true, true, true, "Wasabi", "wasabi", "com.elsavo.photosync.services.wasabi.WasabiSettingsFragment", "", "com.elsavo.photosync.services.wasabi.WasabiSendProvider", "com.elsavo.photosync.services.wasabi.WasabiConnectionFragment", "com.elsavo.photosync.services.wasabi.WasabiFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 5, 99, true, "com.elsavo.photosync.services.wasabi.WasabiRemoteFileBrowserFragment", "com.elsavo.photosync.services.wasabi.WasabiRESTClient", "")
                servicesBox.put(wasabiService)
            }
            // Wasabi, Backblaze, pCloud and several other services get no invalidCharacters
            // override here. Only their remote path loader class is refreshed.
            wasabiService.remotePathLoader = WasabiRemoteFileBrowserFragment::class.java.name

            var backblazeService = serviceWithName("Backblaze")
            if (backblazeService == null) {
                backblazeService = PhotoSyncService(0, true, true, true, true, true, true, "Backblaze", "backblaze", "com.elsavo.photosync.services.backblaze.BackblazeSettingsFragment", "", "com.elsavo.photosync.services.backblaze.BackblazeSendProvider", "com.elsavo.photosync.services.backblaze.BackblazeConnectionFragment", "com.elsavo.photosync.services.backblaze.BackblazeFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 5, 99, true, "com.elsavo.photosync.services.backblaze.BackblazeRemoteFileBrowserFragment", "com.elsavo.photosync.services.backblaze.BackblazeRESTClient", "")
                servicesBox.put(backblazeService)
            }
            backblazeService.remotePathLoader = BackblazeRemoteFileBrowserFragment::class.java.name

            var pCloudService = serviceWithName("pCloud")
            if (pCloudService == null) {
                pCloudService = PhotoSyncService(0, true, true, true, true, true, true, "pCloud", "pcloud", "com.elsavo.photosync.services.pcloud.PCloudSettingsFragment", "", "com.elsavo.photosync.services.pcloud.PCloudSendProvider", "", "com.elsavo.photosync.services.pcloud.PCloudFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 7, 99, true, "com.elsavo.photosync.services.pcloud.PCloudRemoteFileBrowserFragment", "com.elsavo.photosync.services.pcloud.PCloudRESTClient", "")
                servicesBox.put(pCloudService)
            }
            pCloudService.remotePathLoader = PCloudRemoteFileBrowserFragment::class.java.name

            var dropboxService = serviceWithName("Dropbox")
            if (dropboxService == null) {
                dropboxService = PhotoSyncService(0, true, true, true, true, true, true, "Dropbox", "dropbox", "com.elsavo.photosync.services.dropbox.DropboxSettingsFragment", "", "com.elsavo.photosync.services.dropbox.DropboxSendProvider", "", "com.elsavo.photosync.services.dropbox.DropboxFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 6, 99, true, "com.elsavo.photosync.services.dropbox.DropboxRemoteFileBrowserFragment", "com.elsavo.photosync.services.dropbox.DropboxRESTClient", "<>:\"|?*")
                servicesBox.put(dropboxService)
            }
            dropboxService.invalidCharacters = "<>:\"|?*"
            dropboxService.remotePathLoader = DropboxRemoteFileBrowserFragment::class.java.name

            var googledriveService = serviceWithName("GoogleDrive")
            if (googledriveService == null) {
                googledriveService = PhotoSyncService(0, true, true, true, true, true, true, "GoogleDrive", "googledrive", "com.elsavo.photosync.services.googledrive.GoogleDriveSettingsFragment", "", "com.elsavo.photosync.services.googledrive.GoogleDriveSendProvider", "", "com.elsavo.photosync.services.googledrive.GoogleDriveFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 7, 99, true, "com.elsavo.photosync.services.googledrive.GoogleDriveRemoteFileBrowserFragment", "com.elsavo.photosync.services.googledrive.GoogleDriveRESTClient", "")
                servicesBox.put(googledriveService)
            }
            googledriveService.remotePathLoader = GoogleDriveRemoteFileBrowserFragment::class.java.name

            var onedriveService = serviceWithName("OneDrive")
            if (onedriveService == null) {
                onedriveService = PhotoSyncService(0, true, true, true, true, true, true, "OneDrive", "onedrive", "com.elsavo.photosync.services.onedrive.OneDriveSettingsFragment", "", "com.elsavo.photosync.services.onedrive.OneDriveSendProvider", "", "com.elsavo.photosync.services.onedrive.OneDriveFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 8, 99, true, "com.elsavo.photosync.services.onedrive.OneDriveRemoteFileBrowserFragment", "com.elsavo.photosync.services.onedrive.OneDriveRESTClient", "*<>?:|")
                servicesBox.put(onedriveService)
            }
            onedriveService.invalidCharacters = "*<>?:|"
            onedriveService.remotePathLoader = OneDriveRemoteFileBrowserFragment::class.java.name

            var flickrService = serviceWithName("Flickr")
            if (flickrService == null) {
                flickrService = PhotoSyncService(0, true, true, true, true, false, true, "Flickr", "flickr", "com.elsavo.photosync.services.flickr.FlickrSettingsFragment", "", "com.elsavo.photosync.services.flickr.FlickrSendProvider", "", "com.elsavo.photosync.services.flickr.FlickrFolderBrowserFragment", "com.elsavo.photosync.services.flickr.FlickrCaptionChangeFragment", 2048, 1280, 800, 2048, 1280, 800, false, 10, 99, false, "com.elsavo.photosync.services.flickr.FlickrRemoteFileBrowserFragment", "com.elsavo.photosync.services.flickr.FlickrRESTClient", "")
                servicesBox.put(flickrService)
            }
            flickrService.remotePathLoader = FlickrRemoteFileBrowserFragment::class.java.name

            var googlePlusService = serviceWithName("GooglePlus")
            if (googlePlusService == null) {
                googlePlusService = PhotoSyncService(0, true, true, true, true, true, true, "GooglePlus", "googlephotos", "com.elsavo.photosync.services.googleplus.GooglePlusSettingsFragment", "", "com.elsavo.photosync.services.googleplus.GooglePlusSendProvider", "", "com.elsavo.photosync.services.googleplus.GooglePlusFolderBrowserFragment", "com.elsavo.photosync.services.googleplus.GooglePlusCaptionChangeFragment", 2048, 1280, 800, 2048, 1280, 800, false, 11, 99, false, "com.elsavo.photosync.services.googleplus.GooglePlusRemoteFileBrowserFragment", "com.elsavo.photosync.services.googleplus.GooglePlusRESTClient", "")
                servicesBox.put(googlePlusService)
            }
            googlePlusService.remotePathLoader = GooglePlusRemoteFileBrowserFragment::class.java.name

            var smugMugService = serviceWithName("SmugMug")
            if (smugMugService == null) {
                smugMugService = PhotoSyncService(0, true, true, true, true, true, true, "SmugMug", "smugmug", "com.elsavo.photosync.services.smugmug.SmugMugSettingsFragment", "", "com.elsavo.photosync.services.smugmug.SmugMugSendProvider", "", "com.elsavo.photosync.services.smugmug.SmugMugFolderBrowserFragment", "com.elsavo.photosync.services.smugmug.SmugMugCaptionChangeFragment", 2048, 1280, 800, 2048, 1280, 800, false, 12, 99, true, "com.elsavo.photosync.services.smugmug.SmugMugRemoteFileBrowserFragment", "com.elsavo.photosync.services.smugmug.SmugMugRESTClient", "")
                servicesBox.put(smugMugService)
            }
            smugMugService.remotePathLoader = SmugMugRemoteFileBrowserFragment::class.java.name

            var boxService = serviceWithName("Box")
            if (boxService == null) {
                boxService = PhotoSyncService(0, true, true, true, true, true, true, "Box", "box", "com.elsavo.photosync.services.box.BoxSettingsFragment", "", "com.elsavo.photosync.services.box.BoxSendProvider", "", "com.elsavo.photosync.services.box.BoxFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 14, 99, true, "com.elsavo.photosync.services.box.BoxRemoteFileBrowserFragment", "com.elsavo.photosync.services.box.BoxRESTClient", "")
                servicesBox.put(boxService)
            }
            boxService.remotePathLoader = BoxRemoteFileBrowserFragment::class.java.name

            var zenfolioService = serviceWithName("Zenfolio")
            if (zenfolioService == null) {
                zenfolioService = PhotoSyncService(0, true, true, true, true, true, true, "Zenfolio", "zenfolio", "com.elsavo.photosync.services.zenfolio.ZenfolioSettingsFragment", "", "com.elsavo.photosync.services.zenfolio.ZenfolioSendProvider", "", "com.elsavo.photosync.services.zenfolio.ZenfolioFolderBrowserFragment", "com.elsavo.photosync.services.zenfolio.ZenfolioCaptionChangeFragment", 2048, 1280, 800, 2048, 1280, 800, false, 15, 99, true, "com.elsavo.photosync.services.zenfolio.ZenfolioRemoteFileBrowserFragment", "com.elsavo.photosync.services.zenfolio.ZenfolioRESTClient", "")
                servicesBox.put(zenfolioService)
            }
            zenfolioService.remotePathLoader = ZenfolioRemoteFileBrowserFragment::class.java.name

            var canvioService = serviceWithName("Canvio")
            if (canvioService == null) {
                canvioService = PhotoSyncService(0, true, true, true, true, true, true, "Canvio", "canvio", "com.elsavo.photosync.services.canvio.CanvioSettingsFragment", "", "com.elsavo.photosync.services.canvio.CanvioSendProvider", "", "com.elsavo.photosync.services.canvio.CanvioFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 16, 99, true, "com.elsavo.photosync.services.canvio.CanvioRemoteFileBrowserFragment", "com.elsavo.photosync.services.canvio.CanvioRESTClient", "")
                servicesBox.put(canvioService)
            }
            // Unlike most services, Canvio gets a default configuration whenever it has none, even
            // if the service row already existed. The configuration is saved on its own, and the
            // relation change is stored by the final put.
            if (canvioService.configurations == null || canvioService.configurations.isEmpty()) {
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.canvio)
                val configuration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true,
                        "%DP/%FP", "", false, true, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "name_asc", "", "", "", "",
                        "", serviceConfigurationName, 1, "", 0, "", "",  "", "")
                canvioService.configurations.add(configuration)
                configuration.save()
            }
            canvioService.remotePathLoader = CanvioRemoteFileBrowserFragment::class.java.name

            var flashairService = serviceWithName("Flashair")
            if (flashairService == null) {
                // The card-reader and camera services created from here on start with one default
                // configuration that sorts "date_desc" from the root path "/".
                flashairService = PhotoSyncService(0, true, true, false, true, true, true, "Flashair", "flashair", "com.elsavo.photosync.services.flashair.FlashairSettingsFragment", "", "", "", "com.elsavo.photosync.services.flashair.FlashairFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 17, 99, true, "com.elsavo.photosync.services.flashair.FlashairRemoteFileBrowserFragment", "com.elsavo.photosync.services.flashair.FlashairRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.flashair)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "", "", false, false, false, "%1\$s.%2\$s", 0, 0, "192.168.0.1", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                flashairService.configurations.add(serviceConfiguration)
                servicesBox.put(flashairService)
            }
            // The first configuration is marked configured and saved on every run, so it needs no
            // user setup. The same step follows for Transcend and each camera service.
            if (flashairService.getConfigurationCount() > 0) {
                flashairService.configurations.first().isConfigured = true
                flashairService.configurations.first().save()
            }
            flashairService.remotePathLoader = FlashairRemoteFileBrowserFragment::class.java.name

            var transcendService = serviceWithName("Transcend")
            if (transcendService == null) {
                transcendService = PhotoSyncService(0, true, true, false, true, true, true, "Transcend", "transcend", "com.elsavo.photosync.services.transcend.TranscendSettingsFragment", "", "", "", "com.elsavo.photosync.services.transcend.TranscendFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 18, 99, true, "com.elsavo.photosync.services.transcend.TranscendRemoteFileBrowserFragment", "com.elsavo.photosync.services.transcend.TranscendRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.transcend)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                transcendService.configurations.add(serviceConfiguration)
                servicesBox.put(transcendService)
            }
            if (transcendService.getConfigurationCount() > 0) {
                transcendService.configurations.first().isConfigured = true
                transcendService.configurations.first().save()
            }
            transcendService.remotePathLoader = TranscendRemoteFileBrowserFragment::class.java.name

            var cameraService = serviceWithName("Camera")
            if (cameraService == null) {
                cameraService = PhotoSyncService(0, true, true, false, true, true, true, "Camera", "camera", "com.elsavo.photosync.services.camera.CameraSettingsFragment", "", "", "", "com.elsavo.photosync.services.camera.CameraFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 6, 99, true, "com.elsavo.photosync.services.camera.CameraRemoteFileBrowserFragment", "com.elsavo.photosync.services.camera.CameraRESTClient", "")
                // The Camera configuration name comes from resourceTranslation, while the
                // neighbouring services read their names through the app context resources.
                val serviceConfigurationName = resourceTranslation(R.string.app_camera)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                cameraService.configurations.add(serviceConfiguration)
                servicesBox.put(cameraService)
            }
            if (cameraService.getConfigurationCount() > 0) {
                cameraService.configurations.first().isConfigured = true
                cameraService.configurations.first().save()
            }

            var usbCameraService = serviceWithName("usb_camera")
            if (usbCameraService == null) {
                usbCameraService = PhotoSyncService(0, true, true, false, true, true, true, "usb_camera", "usb_camera", "com.elsavo.photosync.services.usbcamera.USBCameraSettingsFragment", "", "", "", "com.elsavo.photosync.services.usbcamera.USBCameraFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 14, 99, true, "com.elsavo.photosync.services.usbcamera.USBCameraRemoteFileBrowserFragment", "com.elsavo.photosync.services.usbcamera.USBCameraRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.usb_camera)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                usbCameraService.configurations.add(serviceConfiguration)
                servicesBox.put(usbCameraService)
            }
            if (usbCameraService.getConfigurationCount() > 0) {
                usbCameraService.configurations.first().isConfigured = true
                usbCameraService.configurations.first().save()
            }
            usbCameraService.remotePathLoader = USBCameraRemoteFileBrowserFragment::class.java.name

            var canonService = serviceWithName("Canon")
            if (canonService == null) {
                canonService = PhotoSyncService(0, true, true, false, true, true, true, "Canon", "canon", "com.elsavo.photosync.services.canon.CanonSettingsFragment", "", "", "", "com.elsavo.photosync.services.canon.CanonFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 15, 99, true, "com.elsavo.photosync.services.canon.CanonRemoteFileBrowserFragment", "com.elsavo.photosync.services.canon.CanonRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.canon)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                canonService.configurations.add(serviceConfiguration)
                servicesBox.put(canonService)
            }
            if (canonService.getConfigurationCount() > 0) {
                canonService.configurations.first().isConfigured = true
                canonService.configurations.first().save()
            }

            var nikonService = serviceWithName("Nikon")
            if (nikonService == null) {
                nikonService = PhotoSyncService(0, true, true, false, true, true, true, "Nikon", "nikon", "com.elsavo.photosync.services.nikon.NikonSettingsFragment", "", "", "", "com.elsavo.photosync.services.nikon.NikonFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 16, 99, true, "com.elsavo.photosync.services.nikon.NikonRemoteFileBrowserFragment", "com.elsavo.photosync.services.nikon.NikonRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.nikon)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                nikonService.configurations.add(serviceConfiguration)
                servicesBox.put(nikonService)
            }
            if (nikonService.getConfigurationCount() > 0) {
                nikonService.configurations.first().isConfigured = true
                nikonService.configurations.first().save()
            }

            var sonyService = serviceWithName("Sony")
            if (sonyService == null) {
                sonyService = PhotoSyncService(0, true, true, false, true, true, true, "Sony", "sony", "com.elsavo.photosync.services.sony.SonySettingsFragment", "", "", "", "com.elsavo.photosync.services.sony.SonyFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 17, 99, true, "com.elsavo.photosync.services.sony.SonyRemoteFileBrowserFragment", "com.elsavo.photosync.services.sony.SonyRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.sony)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                sonyService.configurations.add(serviceConfiguration)
                servicesBox.put(sonyService)
            }
            if (sonyService.getConfigurationCount() > 0) {
                sonyService.configurations.first().isConfigured = true
                sonyService.configurations.first().save()
            }

            var fujiService = serviceWithName("Fuji")
            if (fujiService == null) {
                fujiService = PhotoSyncService(0, true, true, false, true, true, true, "Fuji", "fuji", "com.elsavo.photosync.services.fuji.FujiSettingsFragment", "", "", "", "com.elsavo.photosync.services.fuji.FujiFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 18, 99, true, "com.elsavo.photosync.services.fuji.FujiRemoteFileBrowserFragment", "com.elsavo.photosync.services.fuji.FujiRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.fuji)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                fujiService.configurations.add(serviceConfiguration)
                servicesBox.put(fujiService)
            }
            if (fujiService.getConfigurationCount() > 0) {
                fujiService.configurations.first().isConfigured = true
                fujiService.configurations.first().save()
            }

            var lumixService = serviceWithName("Lumix")
            if (lumixService == null) {
                lumixService = PhotoSyncService(0, true, true, false, true, true, true, "Lumix", "lumix", "com.elsavo.photosync.services.lumix.LumixSettingsFragment", "", "", "", "com.elsavo.photosync.services.lumix.LumixFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 19, 99, true, "com.elsavo.photosync.services.lumix.LumixRemoteFileBrowserFragment", "com.elsavo.photosync.services.lumix.LumixRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.lumix)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                lumixService.configurations.add(serviceConfiguration)
                servicesBox.put(lumixService)
            }
            if (lumixService.getConfigurationCount() > 0) {
                lumixService.configurations.first().isConfigured = true
                lumixService.configurations.first().save()
            }
            // The Lumix settings fragment class name is rewritten on every run, so stored rows
            // pick it up through the final put.
            lumixService.settingsFragement = "com.elsavo.photosync.services.lumix.LumixSettingsFragment"

            var olympusService = serviceWithName("Olympus")
            if (olympusService == null) {
                olympusService = PhotoSyncService(0, true, true, false, true, true, true, "Olympus", "olympus", "com.elsavo.photosync.services.olympus.OlympusSettingsFragment", "", "", "", "com.elsavo.photosync.services.olympus.OlympusFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, false, 20, 99, true, "com.elsavo.photosync.services.olympus.OlympusRemoteFileBrowserFragment", "com.elsavo.photosync.services.olympus.OlympusRESTClient", "")
                val serviceConfigurationName = PhotoSyncApp.appContext.resources.getString(R.string.olympus)
                val serviceConfiguration = ServiceConfiguration(0, -1, true, true, -1, true, true, false, true, "%DP/%FP", "", false, false, false, "%1\$s.%2\$s", 0, 0, "", 80, "", "", "", false, "date_desc", "/", "", "", "", "", serviceConfigurationName, 1, "", 0, "", "", "", "")
                olympusService.configurations.add(serviceConfiguration)
                servicesBox.put(olympusService)
            }
            if (olympusService.getConfigurationCount() > 0) {
                olympusService.configurations.first().isConfigured = true
                olympusService.configurations.first().save()
            }

            var photoprismService = serviceWithName("PhotoPrism")
            if (photoprismService == null) {
                photoprismService = PhotoSyncService(0, true, true, true, true, true, true, "PhotoPrism", "photoprism", "com.elsavo.photosync.services.photoprism.PhotoPrismSettingsFragment", "", "com.elsavo.photosync.services.photoprism.PhotoPrismSendProvider", "com.elsavo.photosync.services.photoprism.PhotoPrismConnectionFragment", "com.elsavo.photosync.services.photoprism.PhotoPrismFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, 6, 99, true, "com.elsavo.photosync.services.photoprism.PhotoPrismRemoteFileBrowserFragment", "com.elsavo.photosync.services.photoprism.PhotoPrismRESTClient", "")
                // A new PhotoPrism is placed just after Backblaze in the custom order when
                // Backblaze has a customsequence other than 99. Example: Backblaze at 5 gives
                // PhotoPrism 6. The value is stored with the final put.
                if (backblazeService.customsequence != 99) {
                    photoprismService.customsequence = backblazeService.customsequence + 1
                }
                servicesBox.put(backblazeService)
            }
            photoprismService.remotePathLoader = PhotoPrismRemoteFileBrowserFragment::class.java.name

            // A new AdobeCloud row is stored by the final put, together with its fixed sequence.
            var adobecloudService = serviceWithName("AdobeCloud")
            if (adobecloudService == null) {
                adobecloudService = PhotoSyncService(0, true, true, true, true, true, true, "AdobeCloud", "adobecloud", "com.elsavo.photosync.services.adobecloud.AdobeCloudSettingsFragment", "", "com.elsavo.photosync.services.adobecloud.AdobeCloudSendProvider", "", "com.elsavo.photosync.services.adobecloud.AdobeCloudFolderBrowserFragment", "com.elsavo.photosync.services.adobecloud.AdobeCloudCaptionChangeFragment", 2048, 1280, 800, 2048, 1280, 800, false, 11, 99, false, "com.elsavo.photosync.services.adobecloud.AdobeCloudRemoteFileBrowserFragment", "com.elsavo.photosync.services.adobecloud.AdobeCloudRESTClient", "")
                servicesBox.put(googlePlusService)
            }

            var teracloudService = serviceWithName("TeraCLOUD")
            if (teracloudService == null) {
                // The new sequence is one past the current visible service count. The fixed
                // numbering later in this same run overwrites it with 30, and the Files service
                // below gets the same treatment.
                val newSequence = allservices.size + 1
                teracloudService = PhotoSyncService(0, true, true, true, true, true, true, "TeraCLOUD", "teracloud", "com.elsavo.photosync.services.teracloud.TeraCLOUDSettingsFragment", "", "com.elsavo.photosync.services.teracloud.TeraCLOUDSendProvider", "", "com.elsavo.photosync.services.teracloud.TeraCLOUDFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, newSequence, 99, true, "com.elsavo.photosync.services.teracloud.TeraCLOUDRemoteFileBrowserFragment", "com.elsavo.photosync.services.teracloud.TeraCLOUDRESTClient", "")
                servicesBox.put(teracloudService)
            }
            teracloudService.remotePathLoader = TeraCLOUDRemoteFileBrowserFragment::class.java.name

            // Looked up as "filesservice" but created with the title "FilesService".
            // serviceWithName compares both in lowercase, so later runs find it.
            var filesService = serviceWithName("filesservice")
            if (filesService == null) {
                val newSequence = allservices.size + 1
                filesService = PhotoSyncService(0, true, true, true, true, true, true, "FilesService", "files", "com.elsavo.photosync.services.files.FilesSettingsFragment", "", "com.elsavo.photosync.services.files.FilesSendProvider", "", "com.elsavo.photosync.services.files.FilesFolderBrowserFragment", "", 2048, 1280, 800, 2048, 1280, 800, true, newSequence, 99, true, "com.elsavo.photosync.services.files.FilesRemoteFileBrowserFragment", "com.elsavo.photosync.services.files.FilesRESTClient", "")
                servicesBox.put(filesService)
            }
            filesService.remotePathLoader = FilesRemoteFileBrowserFragment::class.java.name

            // Fixed order from 1 to 32 for the built-in services. allservices sorts by
            // customsequence first, so these numbers only decide the order among services that
            // share a customsequence.
            computerService.sequence = 1
            iosService.sequence = 2
            webDavService.sequence = 3
            ftpService.sequence = 4
            smbService.sequence = 5
            cameraService.sequence = 6
            filesService.sequence = 7
            dropboxService.sequence = 8
            onedriveService.sequence = 9
            googledriveService.sequence = 10
            amazonS3Service.sequence = 11
            googlePlusService.sequence = 12
            flickrService.sequence = 13
            smugMugService.sequence = 14
            boxService.sequence = 15
            usbCameraService.sequence = 16
            canonService.sequence = 17
            nikonService.sequence = 18
            sonyService.sequence = 19
            fujiService.sequence = 20
            lumixService.sequence = 21
            olympusService.sequence = 22
            flashairService.sequence = 23
            transcendService.sequence = 24
            wasabiService.sequence = 25
            backblazeService.sequence = 26
            pCloudService.sequence = 27
            zenfolioService.sequence = 28
            photoprismService.sequence = 29
            teracloudService.sequence = 30
            canvioService.sequence = 31
            adobecloudService.sequence = 32

            // Box.put with many entities writes them all in one transaction, which stores every
            // reassigned field from above at once.
            servicesBox.put(computerService, iosService, webDavService, ftpService, smbService, cameraService, filesService,
                    dropboxService, onedriveService, googledriveService, amazonS3Service, googlePlusService, flickrService,
                    smugMugService, boxService, usbCameraService, canonService, nikonService, sonyService, fujiService,
                    lumixService, olympusService, flashairService, transcendService, wasabiService, backblazeService, pCloudService,
                    zenfolioService, photoprismService, teracloudService, canvioService, adobecloudService)
        } catch (ex: FileCorruptException) {
            // A corrupt store is deleted outright and the app restarted. The next start then runs
            // this method on an empty store and seeds every service again.
            Logger.getLogger(TAG).error(PhotoSyncApp.logInfo + "Database error. Clear database and restart app.")
            ObjectBox.eraseDatabase()
            PhotoSyncApp.triggerRestart()
        }
    }

    private fun sqlPreferencesExist(): Boolean {
        return PhotoSyncApp.appContext.getDatabasePath("photosync-db").exists()
    }

    private fun deleteSqlPreferences() {
        val databaseFile = PhotoSyncApp.appContext.getDatabasePath("photosync-db")
        FileUtil.ren(databaseFile, "photosync-db.backup")
    }

    /**
     * Every stored shortcut, sorted ascending by its order field.
     */
    fun shortcuts(): List<Shortcut> {
        return shortcutBox.query().order(Shortcut_.order).build().find()
    }

    fun shortcutWithId(id: Long): Shortcut? {
        return shortcutBox.query().equal(Shortcut_.id, id).build().findFirst()
    }

    /**
     * Type 1 marks receive shortcuts and type 0 quick-transfer (send) shortcuts, as
     * updateShortcuts also reads them.
     */
    fun receiveShortcuts(): List<Shortcut> {
        return shortcutBox.query().equal(Shortcut_.type, 1).order(Shortcut_.order).build().find()
    }

    fun quicktransferShortcuts(): List<Shortcut> {
        return shortcutBox.query().equal(Shortcut_.type, 0).order(Shortcut_.order).build().find()
    }

    /**
     * First copies the current quick-transfer service and configuration ids into every type 0
     * shortcut, but only while quick transfer is set up. A null service or configuration leaves
     * that id as it was. It then builds one launcher shortcut per stored shortcut and publishes
     * the whole set.
     */
    fun updateShortcuts() {
        val quickTransferShortcuts = quicktransferShortcuts()
        for(shortcut in quickTransferShortcuts) {
            if (PhotoSyncPrefs.hasQuickTransfer()) {
                val quickTransferService = PhotoSyncPrefs.quickTransferService
                if (quickTransferService != null) {
                    shortcut.serviceIdentifier = quickTransferService.id
                }
                val quickTransferServiceConfiguration = PhotoSyncPrefs.quickTransferServiceConfiguration
                if (quickTransferServiceConfiguration != null) {
                    shortcut.serviceConfigurationIdentifier = quickTransferServiceConfiguration.id
                }

                shortcut.save()
            }
        }

        // The launcher shortcut id is the entity id as text, so republishing updates the same
        // launcher entry rather than adding a new one.
        val shortcutManager = PhotoSyncApp.appContext.getSystemService(ShortcutManager::class.java)
        val shortcuts: MutableList<ShortcutInfo> = ArrayList<ShortcutInfo>()
        val sendShortcuts = this.shortcuts()
        for (shortcut in sendShortcuts) {
            val service = serviceWithId(shortcut.serviceIdentifier)
            if (service != null) {
                // The label starts as the "touch to configure" prompt. It changes to the
                // configuration's name when the stored configuration id resolves, and type 0
                // shortcuts always use the quick-transfer description instead.
                var configName = PhotoSyncApp.resources.getString(R.string.shortcut_touch_to_configure)
                val configuration = configurationForService(service, shortcut.serviceConfigurationIdentifier)
                if (configuration != null) {
                    configName = configuration.configurationIdentifier
                }
                var commandName: String
                if (shortcut.type.toInt() == 0) { // send
                    commandName = PhotoSyncApp.resources.getString(R.string.quick_transfer)
                } else {
                    commandName = PhotoSyncApp.resources.getString(R.string.receive)
                }
                if (shortcut.type.toInt() == 0) { // send
                    configName = PhotoSyncPrefs.quickTransferDescription
                }
                val longLabel = "$commandName: $configName"
                // The platform rejects shortcut intents that have no action, hence ACTION_VIEW
                // with an empty Uri. The intent is explicit for the main activity and carries the
                // shortcut's entity id as "shortcut_id". setFlags replaces any earlier flags with
                // FLAG_ACTIVITY_CLEAR_TASK.
                val intent = Intent(Intent.ACTION_VIEW, Uri.EMPTY, PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
                intent.putExtra("shortcut_id", shortcut.id)
                var shortcutInfo: ShortcutInfo
                // quickActionIconResource may return null. In that case the shortcut is built
                // without an icon instead of failing.
                val icon = service.quickActionIconResource()?.let {
                    Icon.createWithResource(PhotoSyncApp.appContext, it)
                }
                if (icon != null) {
                    shortcutInfo = ShortcutInfo.Builder(PhotoSyncApp.appContext, shortcut.id.toString())
                        .setShortLabel(commandName)
                        .setLongLabel(longLabel)
                        .setIcon(icon)
                        .setIntents(arrayOf(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                        .build()
                } else {
                    shortcutInfo = ShortcutInfo.Builder(PhotoSyncApp.appContext, shortcut.id.toString())
                        .setShortLabel(commandName)
                        .setLongLabel(longLabel)
                        .setIntents(arrayOf(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                        .build()
                }

                shortcuts.add(shortcutInfo)
            } else {
                // The shortcut's service id no longer resolves, so it is published with the
                // configure icon and the "touch to configure" label. It stays usable and is not
                // dropped.
                val configName = PhotoSyncApp.resources.getString(R.string.shortcut_touch_to_configure)
                var commandName: String
                if (shortcut.type.toInt() == 0) { // send
                    commandName = PhotoSyncApp.resources.getString(R.string.quick_transfer)
                } else {
                    commandName = PhotoSyncApp.resources.getString(R.string.receive)
                }
                val longLabel = "$commandName: $configName"
                val intent = Intent(Intent.ACTION_VIEW, Uri.EMPTY, PhotoSyncApp.appContext, PhotoSyncMainActivity::class.java)
                intent.putExtra("shortcut_id", shortcut.id)
                val icon = Icon.createWithResource(PhotoSyncApp.appContext, R.drawable.quickaction_configure)
                val shortcutInfo = ShortcutInfo.Builder(PhotoSyncApp.appContext, shortcut.id.toString())
                    .setShortLabel(commandName)
                    .setLongLabel(longLabel)
                    .setIcon(icon)
                    .setIntents(arrayOf(intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)))
                    .build()
                shortcuts.add(shortcutInfo)
            }
        }
        // Setting dynamicShortcuts replaces the app's entire dynamic set. Shortcuts deleted from
        // the store disappear from the launcher on the next call.
        shortcutManager.dynamicShortcuts = shortcuts
    }
}
