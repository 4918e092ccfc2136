/*
 * Runs one photo transfer to a destination service and relays the send provider's progress events
 * to the registered listeners. Building the manager does all the work: init stores the service,
 * registers the first listener and calls startTransfer. startTransfer takes the quick, normal or
 * automatic path, creates or reuses the shared PhotoSyncApp.sendProvider, gives it a destination
 * configuration and starts it on an IO coroutine, sometimes after a Wake-on-LAN packet and a
 * countdown. The manager sets itself as the provider's sendListener, so provider events pass
 * through the overrides here: they update the photo and video counters and the device name, then
 * fan out to every listener. onStopTransfer closes a run with a notification and a success
 * counter, and for autotransfers it restores the album selection and schedules a recheck of the
 * queue.
 */
package com.elsavo.photosync.sending

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.elsavo.android.Foreground
import com.elsavo.extensions.resourceTranslation
import com.elsavo.photosync.NotificationHelper
import com.elsavo.photosync.PhotoSyncApp
import com.elsavo.photosync.R
import com.elsavo.photosync.VisualMediaStore
import com.elsavo.photosync.autotransfer.AutotransferManager
import com.elsavo.photosync.data.Autotransfer
import com.elsavo.photosync.data.PhotoSyncService
import com.elsavo.photosync.media.MediaFile
import com.elsavo.photosync.networking.WakeOnLAN
import com.elsavo.photosync.services.SendListener
import com.elsavo.photosync.services.SendProvider
import com.elsavo.photosync.settings.AppPreferences
import com.elsavo.photosync.settings.PhotoSyncPrefs
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.apache.log4j.Logger

/**
 * Handles transferring objects to the wanted destination
 * @param isAuto To determine if this manager is instantiated for doing an automatic transfer
 */
class SendManager(
    sendService: PhotoSyncService,
    val isAuto: Boolean,
    val isQuick: Boolean,
    val l: SendListener?,
    val sendAct: AppCompatActivity?
) : SendListener {
    /**
     * Has no initializer because init assigns it before startTransfer reads it.
     */
    val sendService: PhotoSyncService
    /**
     * Copy-on-write list, so each for loop below iterates a snapshot. A listener can be added or
     * removed from another thread, or inside a callback, while events are fanned out without a
     * ConcurrentModificationException. addListener keeps the entries distinct.
     */
    private val sendListeners = CopyOnWriteArrayList<SendListener>()
    /**
     * Album selection in effect before an autotransfer switched it to "all"; onStopTransfer writes
     * both fields back. They keep their initial values when no album ID or name was active.
     */
    private var saved_active_album_id = ""
    private var saved_active_album_name = ""
    /**
     * Every provider start runs in this scope on the IO dispatcher, off the thread that
     * constructed the manager.
     */
    private val networkScope = CoroutineScope(Dispatchers.IO)
    /**
     * Copy of isAuto. onStopTransfer uses it to decide whether the album selection is restored,
     * whether the success counter grows and which kind of finish notification is sent.
     */
    private var isAutotransfer = false
    /**
     * Counted by increaseSentPhotos and increaseSentVideos. Only a sum above zero makes
     * onStopTransfer notify and count a success.
     */
    private var transferredPhotos = 0
    private var transferredVideos = 0
    /**
     * Last name reported through onDeviceNameChange, used in log lines and in the finish
     * notification.
     */
    private var receivingDevice = ""
    private var sendActivity: AppCompatActivity? = sendAct
    /**
     * Main-looper handler that waitWoLDelay creates on each call and hands to the listeners
     * through setCallDelayed.
     */
    private var wolHandler: Handler? = null

    init {
        isAutotransfer = isAuto
        this.sendService = sendService
        // The listener is registered before startTransfer so that the early-exit paths can reach
        // it with onStopTransfer.
        addListener(l)
        // Runs synchronously inside the constructor. When construction returns, the provider has
        // either been launched on networkScope or the run has already been stopped.
        startTransfer()
    }

    /**
     * Chooses the transfer path. Quick transfer always creates a fresh provider and resolves its
     * configuration through a three-step lookup. A normal transfer creates a provider only for web
     * services. An autotransfer creates one, switches the album to "all" and resolves the
     * configuration from the autotransfer settings. The quick, web-service and auto paths send
     * Wake-on-LAN and wait before starting when the destination has a valid MAC.
     */
    private fun startTransfer() {
        Logger.getLogger(TAG).debug(
            PhotoSyncApp.logInfo + String.format(
                "Start send manager for service %1\$s. Transfer type is %2\$s",
                sendService.title,
                if (isAuto) "autotransfer" else if (isQuick) "quick transfer" else "normal transfer"
            )
        )
        // Nothing is queued, so the listeners are stopped directly rather than through
        // this.onStopTransfer: no notification, no success counter and no album restore happen.
        if (PhotoSyncApp.transferObjects.size == 0) {
            Logger.getLogger(TAG).debug(PhotoSyncApp.logInfo + "No transfer objects found, stop transfer")
            for (l in sendListeners) {
                l.onStopTransfer()
            }
            AutotransferManager.runningAutotransfer = null
            return
        }

        if (isQuick) {
            Logger.getLogger("Quick transfer").debug(PhotoSyncApp.logInfo + "Start quick transfer")
            // The provider is built from the service's provider name. `as?` yields null when the
            // created object is null or is not a SendProvider, and the check below treats that as
            // failure.
            PhotoSyncApp.sendProvider = PhotoSyncApp.createObject(sendService.sendProvider) as? SendProvider
            // The destination service is set before the null check; on null this ?. call does
            // nothing.
            PhotoSyncApp.sendProvider?.destinationService = sendService
            if (PhotoSyncApp.sendProvider == null) {
                for (l in sendListeners) {
                    l.onStopTransfer()
                }
                AutotransferManager.runningAutotransfer = null
                Logger.getLogger("Quick transfer").error(PhotoSyncApp.logInfo + "Could not create a send provider. Stopping quick transfer.")
                return
            }

            PhotoSyncApp.sendProvider?.sendActivity = sendActivity
            // Stays 0 when the preference is empty or not a number. For example, "" makes toLong
            // throw NumberFormatException, the catch logs it, and the 0 sends control to the
            // fallback branch below.
            var configurationID: Long = 0
            try {
                configurationID = PhotoSyncPrefs.getStringPreference(
                    "pref_key_quick_transfer_configuration",
                    ""
                ).toLong()
            } catch (nfe: NumberFormatException) {
                Log.e(
                    "Quick transfer",
                    PhotoSyncApp.getExceptionMessage(nfe, "Error getting configuration ID: ")
                )
            }
            // Configuration lookup order: a stored ID above 0; else the app's active configuration
            // if it belongs to this service; else the service's first configured configuration.
            // Each miss ends the transfer.
            if (configurationID > 0) {
                val sc = AppPreferences.configurationForService(this.sendService, configurationID)
                if (sc != null) {
                    PhotoSyncApp.sendProvider?.destinationServiceConfiguration = sc
                    Logger.getLogger("Quick transfer").info(PhotoSyncApp.logInfo + "Found configuration for the quick transfer target.")
                } else {
                    for (l in sendListeners) {
                        l.onStopTransfer()
                    }
                    AutotransferManager.runningAutotransfer = null
                    Logger.getLogger("Quick transfer").error(PhotoSyncApp.logInfo + "Did not find a configuration for the quick transfer target. Stopping quick transfer.")
                    // The local error broadcast carries the title, message and negative-button
                    // text, plus dialogtype 2, for whatever receiver handles this action.
                    val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                    mInt.putExtra(
                        "ttitle",
                        resourceTranslation(R.string.error)
                    )
                    mInt.putExtra(
                        "tmessage",
                        resourceTranslation(R.string.quicktransfer_configuration_not_found)
                    )
                    mInt.putExtra(
                        "tnegative",
                        resourceTranslation(R.string.cancel)
                    )
                    mInt.putExtra("dialogtype", 2)
                    PhotoSyncApp.appContext.sendBroadcast(mInt)
                    return
                }
            } else {
                // With no stored ID, the active configuration is used only when its service equals
                // this one. An active configuration for another service stops the run instead of
                // falling through to the first-configuration branch.
                val selectedConfiguration = PhotoSyncApp.activeServiceConfiguration
                if (selectedConfiguration != null) {
                    if (selectedConfiguration.service == this.sendService) {
                        PhotoSyncApp.sendProvider?.destinationServiceConfiguration = selectedConfiguration
                        Logger.getLogger("Quick transfer").info(PhotoSyncApp.logInfo + "Found configuration for the quick transfer target.")
                    } else {
                        Logger.getLogger("Quick transfer").error(PhotoSyncApp.logInfo + "Did not find an active configuration for the quick transfer target. Stopping quick transfer.")
                        val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                        mInt.putExtra(
                            "ttitle",
                            resourceTranslation(R.string.error)
                        )
                        mInt.putExtra(
                            "tmessage",
                            resourceTranslation(R.string.quicktransfer_configuration_not_found)
                        )
                        mInt.putExtra(
                            "tnegative",
                            resourceTranslation(R.string.cancel)
                        )
                        mInt.putExtra("dialogtype", 2)
                        PhotoSyncApp.appContext.sendBroadcast(mInt)
                        for (l in sendListeners) {
                            l.onStopTransfer()
                        }
                        AutotransferManager.runningAutotransfer = null
                        return
                    }
                } else {
                    if (this.sendService.getConfiguredConfigurations().size > 0) {
                        // The first entry of the service's configured configurations becomes the
                        // target.
                        PhotoSyncApp.sendProvider?.destinationServiceConfiguration = this.sendService.getConfiguredConfigurations().first()
                        Logger.getLogger("Quick transfer").info(PhotoSyncApp.logInfo + "Found configuration for the quick transfer target.")
                    } else {
                        Logger.getLogger("Quick transfer").error(PhotoSyncApp.logInfo + "Did not find any configuration for the quick transfer target. Stopping quick transfer.")
                        val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                        mInt.putExtra(
                            "ttitle",
                            resourceTranslation(R.string.error)
                        )
                        mInt.putExtra(
                            "tmessage",
                            resourceTranslation(R.string.quicktransfer_configuration_not_found)
                        )
                        mInt.putExtra(
                            "tnegative",
                            resourceTranslation(R.string.cancel)
                        )
                        mInt.putExtra("dialogtype", 2)
                        PhotoSyncApp.appContext.sendBroadcast(mInt)
                        for (l in sendListeners) {
                            l.onStopTransfer()
                        }
                        AutotransferManager.runningAutotransfer = null
                        return
                    }
                }
            }

            // Read from the configuration just resolved. An empty or invalid value fails validMAC
            // and takes the direct-start branch below.
            val macAddress =
                PhotoSyncPrefs.getStringPreference(PhotoSyncApp.sendProvider?.destinationServiceConfiguration, "MAC", "")
                    .toString()
            if (WakeOnLAN.validMAC(macAddress)) {
                val host = PhotoSyncApp.sendProvider?.destinationServiceConfiguration?.server
                if (host != null) {
                    // The wake call runs on a plain thread, so the caller goes on to show the
                    // timer at once. It is skipped when the configuration has no server, but the
                    // countdown and the wait still happen.
                    Thread {
                        WakeOnLAN.wakeOnLAN(
                            host,
                            macAddress
                        )
                        Logger.getLogger("Quick transfer").debug(
                            PhotoSyncApp.logInfo + String.format(
                                "Try WoL for address %1\$s with MAC %2\$s",
                                PhotoSyncApp.sendProvider?.destinationServiceConfiguration?.server,
                                macAddress
                            )
                        )
                    }.start()
                }

                // Show extra info about waking up the target devices and applications
                val messageTemplate = PhotoSyncApp.appContext.getResources().getString(
                    R.string.send_wol_package
                )
                // The seconds shown come from integer division of the millisecond delay: 2500 ms
                // shows 2 s, while waitWoLDelay still waits the full 2500 ms.
                this.onShowTimerWithMessage(messageTemplate, PhotoSyncPrefs.getWoLDelay() / 1000)

                // Call the networking thread after a few seconds so the network is up
                networkScope.launch {
                    // waitWoLDelay suspends the coroutine without blocking an IO thread while the
                    // target wakes up.
                    waitWoLDelay()

                    // Don't continue if cancelled already
                    for (l in sendListeners) {
                        // A single listener reporting cancellation ends the coroutine before the
                        // timer is hidden and before the provider gets its listener or is started.
                        if (l.isCanceled()) {
                            return@launch
                        }
                    }

                    onHideTimer()

                    // From here on the manager is the provider's listener, so every provider event
                    // is counted and relayed through the overrides below.
                    PhotoSyncApp.sendProvider?.sendListener = this@SendManager
                    Logger.getLogger("Quick transfer").info(PhotoSyncApp.logInfo + "Start send provider.")

                    // Each registered listener is cast to AppCompatActivity and gets its own
                    // startTransferForActivity call, so here every listener must be an activity.
                    // The provider's start runs from the before-start callback.
                    for (l in this@SendManager.sendListeners) {
                        PhotoSyncApp.sendProvider?.startTransferForActivity(
                            l as AppCompatActivity,
                            object : SendProvider.BeforeTransferStartsListener {
                                override fun onBeforeTransferStarts() {
                                    PhotoSyncApp.sendProvider?.start()
                                }
                            })
                    }

                    Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Start send provider for web service.")
                }
            } else {
                networkScope.launch {
                    PhotoSyncApp.sendProvider?.sendListener = this@SendManager
                    Logger.getLogger("Quick transfer").info(PhotoSyncApp.logInfo + "Start send provider.")
                    // This branch passes only the constructor's listener l, not the list, so l
                    // must be an AppCompatActivity. start is deferred to onBeforeTransferStarts.
                    PhotoSyncApp.sendProvider?.startTransferForActivity(
                        l as AppCompatActivity,
                        object : SendProvider.BeforeTransferStartsListener {
                            override fun onBeforeTransferStarts() {
                                PhotoSyncApp.sendProvider?.start()
                            }
                        })
                }
            }
        } else {
            //
            // Not quick transfer
            //
            if (!isAutotransfer) {
                // Only web services get a new provider in a normal transfer; other services use
                // whatever provider PhotoSyncApp already holds.
                if (sendService.isWebService) {
                    PhotoSyncApp.sendProvider = PhotoSyncApp.createObject(sendService.sendProvider) as? SendProvider
                    PhotoSyncApp.sendProvider?.sendActivity = sendActivity
                    // Set before any Wake-on-LAN wait, unlike the quick path, so the provider
                    // reports to this manager from the moment it is created.
                    PhotoSyncApp.sendProvider?.sendListener = this

                    // Check destination MAC. If it's a usable MAC, then use WoL
                    val sc = PhotoSyncApp.activeServiceConfiguration
                    // A normal web transfer uses only the active configuration; there is no
                    // stored-ID or first-configuration fallback.
                    if (sc != null) {
                        PhotoSyncApp.sendProvider?.destinationServiceConfiguration = sc
                        val macAddress = PhotoSyncPrefs.getStringPreference(
                            PhotoSyncApp.sendProvider?.destinationServiceConfiguration,
                            "MAC",
                            ""
                        )
                            .toString()
                        if (WakeOnLAN.validMAC(macAddress)) {
                            // Show extra info about waking up the target devices and applications
                            val messageTemplate = PhotoSyncApp.appContext.getResources().getString(
                                R.string.send_wol_package
                            )
                            // On this path the countdown is shown before the wake thread starts.
                            this.onShowTimerWithMessage(
                                messageTemplate,
                                PhotoSyncPrefs.getWoLDelay() / 1000
                            )

                            // Call the networking thread after a few seconds so the network is up
                            val host = sc.server
                            if (host != null) {
                                Thread {
                                    WakeOnLAN.wakeOnLAN(
                                        host,
                                        macAddress
                                    )
                                    Logger.getLogger(TAG).debug(
                                        PhotoSyncApp.logInfo + String.format(
                                            "Try WoL for address %1\$s with MAC %2\$s",
                                            sc.server,
                                            macAddress
                                        )
                                    )
                                }.start()
                            }

                            // Same wait and cancel check as the quick path, but only the
                            // constructor's listener l is passed to startTransferForActivity.
                            networkScope.launch {
                                waitWoLDelay()

                                // Don't continue if cancelled already
                                for (l in sendListeners) {
                                    if (l.isCanceled()) {
                                        return@launch
                                    }
                                }

                                this@SendManager.onHideTimer()
                                PhotoSyncApp.sendProvider?.startTransferForActivity(
                                    l as AppCompatActivity,
                                    object : SendProvider.BeforeTransferStartsListener {
                                        override fun onBeforeTransferStarts() {
                                            PhotoSyncApp.sendProvider?.start()
                                        }
                                    })

                                Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Start send provider for web service.")
                            }
                        } else {
                            networkScope.launch {
                                PhotoSyncApp.sendProvider?.startTransferForActivity(
                                    l as AppCompatActivity,
                                    object : SendProvider.BeforeTransferStartsListener {
                                        override fun onBeforeTransferStarts() {
                                            PhotoSyncApp.sendProvider?.start()
                                        }
                                    })

                                Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Start send provider for web service.")
                            }
                        }
                    } else {
                        // Without an active configuration the listeners are stopped with no error
                        // broadcast and without clearing runningAutotransfer.
                        for (l in sendListeners) {
                            l.onStopTransfer()
                        }
                    }
                } else {
                    // For non-web services, whatever PhotoSyncApp.sendProvider holds gets this
                    // manager's activity and listener and is started. When it is null, each ?.
                    // call does nothing.
                    networkScope.launch {
                        PhotoSyncApp.sendProvider?.sendActivity = this@SendManager.sendActivity
                        PhotoSyncApp.sendProvider?.sendListener = this@SendManager
                        PhotoSyncApp.sendProvider?.start()
                        Logger.getLogger(TAG).info(PhotoSyncApp.logInfo + "Start send provider for computer/phone/tablet service.")
                    }
                }
            } else {
                //
                // Autotransfer
                //
                Logger.getLogger("Auto transfer").debug(
                    PhotoSyncApp.logInfo + String.format(
                        "%1\$s: Start auto transfer",
                        Foreground.foregroundIdentifier()
                    )
                )
                // Autotransfers always build a fresh provider; a failed creation stops the
                // listeners and clears runningAutotransfer.
                PhotoSyncApp.sendProvider = PhotoSyncApp.createObject(sendService.sendProvider) as? SendProvider
                if (PhotoSyncApp.sendProvider == null) {
                    for (l in sendListeners) {
                        l.onStopTransfer()
                    }
                    AutotransferManager.runningAutotransfer = null
                    Logger.getLogger("Auto transfer").error(PhotoSyncApp.logInfo + "Could not create a send provider. Stopping autotransfer.")
                    return
                }

                PhotoSyncApp.sendProvider?.sendActivity = sendActivity

                // The current album ID and name are saved before being overwritten, so
                // onStopTransfer can restore them. A null leaves the saved field as it was.
                PhotoSyncApp.activeAlbumID?.let {
                    saved_active_album_id = it
                }
                PhotoSyncApp.activeAlbumName?.let {
                    saved_active_album_name = it
                }

                // Change media selection to just all files
                PhotoSyncApp.activeAlbumID = "all"

                // The display name is updated only when a bucket with ID "all" exists. Otherwise
                // the previous name stays while the ID is already "all".
                val mb =
                    VisualMediaStore.getBucketWithId("all")
                if (mb != null) {
                    PhotoSyncApp.activeAlbumName = mb.displayName
                }
                Logger.getLogger("Auto transfer").debug(
                    PhotoSyncApp.logInfo + "Album = all" + if (mb != null) " / " + mb.displayName else " / no album name found"
                )

                // Set before the configuration lookup, so the provider is already wired to this
                // manager even if a later step stops the run.
                PhotoSyncApp.sendProvider?.sendListener = this

                // Parsed from the autotransfer's targetConfiguration. A missing autotransfer or
                // target gives 0L, and a non-numeric target throws NumberFormatException, which is
                // logged and also leaves 0.
                var configurationID: Long = 0
                try {
                    val at = AppPreferences.getAutotransfer()
                    configurationID = at?.targetConfiguration?.toLong() ?: 0L
                } catch (nfe: NumberFormatException) {
                    Log.e(
                        "Auto transfer",
                        PhotoSyncApp.getExceptionMessage(nfe, "Error getting configuration ID: ")
                    )
                }
                // Same three-step lookup as the quick path, but with the autotransfer error text.
                if (configurationID > 0) {
                    val sc =
                        AppPreferences.configurationForService(this.sendService, configurationID)
                    if (sc != null) {
                        PhotoSyncApp.sendProvider?.destinationServiceConfiguration = sc
                        Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Found configuration for the autotransfer target.")
                    } else {
                        for (l in sendListeners) {
                            l.onStopTransfer()
                        }
                        AutotransferManager.runningAutotransfer = null
                        Logger.getLogger("Auto transfer").error(PhotoSyncApp.logInfo + "Did not find a configuration for the autotransfer target. Stopping autotransfer.")
                        val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                        mInt.putExtra(
                            "ttitle",
                            resourceTranslation(R.string.error)
                        )
                        mInt.putExtra(
                            "tmessage",
                            resourceTranslation(R.string.autotransfer_configuration_not_found)
                        )
                        mInt.putExtra(
                            "tnegative",
                            resourceTranslation(R.string.cancel)
                        )
                        mInt.putExtra("dialogtype", 2)
                        PhotoSyncApp.appContext.sendBroadcast(mInt)
                        return
                    }
                } else {
                    // Use the regular configuration for this service
                    val selectedConfiguration = PhotoSyncApp.activeServiceConfiguration
                    if (selectedConfiguration != null) {
                        // As in the quick path, an active configuration for another service ends
                        // the run instead of falling back.
                        if (selectedConfiguration.service == this.sendService) {
                            PhotoSyncApp.sendProvider?.destinationServiceConfiguration = selectedConfiguration
                            Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Found configuration for the autotransfer target.")
                        } else {
                            Logger.getLogger("Auto transfer").error(PhotoSyncApp.logInfo + "Did not find an active configuration for the autotransfer target. Stopping autotransfer.")
                            val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                            mInt.putExtra(
                                "ttitle",
                                resourceTranslation(R.string.error)
                            )
                            mInt.putExtra(
                                "tmessage",
                                resourceTranslation(R.string.autotransfer_configuration_not_found)
                            )
                            mInt.putExtra(
                                "tnegative",
                                resourceTranslation(R.string.cancel)
                            )
                            mInt.putExtra("dialogtype", 2)
                            PhotoSyncApp.appContext.sendBroadcast(mInt)
                            for (l in sendListeners) {
                                l.onStopTransfer()
                            }
                            AutotransferManager.runningAutotransfer = null
                            return
                        }
                    } else {
                        if (this.sendService.getConfiguredConfigurations().size > 0) {
                            PhotoSyncApp.sendProvider?.destinationServiceConfiguration = this.sendService.getConfiguredConfigurations()
                                    .first()
                            Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Found configuration for the autotransfer target.")
                        } else {
                            Logger.getLogger("Auto transfer").error(PhotoSyncApp.logInfo + "Did not find any configuration for the autotransfer target. Stopping autotransfer.")
                            val mInt = Intent("com.elsavo.photosync.localerror-broadcast")
                            mInt.putExtra(
                                "ttitle",
                                resourceTranslation(R.string.error)
                            )
                            mInt.putExtra(
                                "tmessage",
                                resourceTranslation(R.string.autotransfer_configuration_not_found)
                            )
                            mInt.putExtra(
                                "tnegative",
                                resourceTranslation(R.string.cancel)
                            )
                            mInt.putExtra("dialogtype", 2)
                            PhotoSyncApp.appContext.sendBroadcast(mInt)
                            for (l in sendListeners) {
                                l.onStopTransfer()
                            }
                            AutotransferManager.runningAutotransfer = null
                            return
                        }
                    }
                }

                var macAddress = ""
                // For the "computer" service, the MAC comes from the running autotransfer's custom
                // preference; with no running autotransfer it stays empty and Wake-on-LAN is
                // skipped. The title is compared case-insensitively, and Locale.ROOT keeps the
                // lowercasing independent of the device language. Other services read the "MAC"
                // preference of the resolved configuration.
                if (this.sendService.title
                        .lowercase(Locale.ROOT) == "computer"
                ) {
                    val at: Autotransfer? = AutotransferManager.runningAutotransfer
                    if (at != null) {
                        macAddress =
                            at.getCustomStringPreference(
                                Autotransfer.CUSTOM_PREF_MAC_ADDRESS,
                                ""
                            )
                    }
                } else {
                    macAddress =
                        PhotoSyncPrefs.getStringPreference(
                            PhotoSyncApp.sendProvider?.destinationServiceConfiguration,
                            "MAC",
                            ""
                        )
                            .toString()
                }
                // Without a valid MAC the provider starts at once, with no countdown.
                if (WakeOnLAN.validMAC(macAddress)) {
                    val host = PhotoSyncApp.sendProvider?.destinationServiceConfiguration?.server
                    if (host != null) {
                        Thread {
                            WakeOnLAN.wakeOnLAN(
                                host,
                                macAddress
                            )
                            Logger.getLogger("Auto transfer").debug(
                                PhotoSyncApp.logInfo + String.format(
                                    "Try WoL for address %1\$s with MAC %2\$s",
                                    PhotoSyncApp.sendProvider?.destinationServiceConfiguration?.server,
                                    macAddress
                                )
                            )
                        }.start()
                    }

                    // Show extra info about waking up the target devices and applications
                    val messageTemplate = PhotoSyncApp.appContext.getResources().getString(
                        R.string.send_wol_package
                    )
                    // Same millisecond-to-second division as the quick path.
                    this.onShowTimerWithMessage(messageTemplate, PhotoSyncPrefs.getWoLDelay() / 1000)

                    // Call the networking thread after a few seconds so the network is up
                    networkScope.launch {
                        waitWoLDelay()

                        // Don't continue if cancelled already
                        for (l in sendListeners) {
                            if (l.isCanceled()) {
                                return@launch
                            }
                        }

                        onHideTimer()
                        Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Start send provider.")
                        // Autotransfers call start directly, with no startTransferForActivity step
                        // and no activity cast.
                        PhotoSyncApp.sendProvider?.start()
                    }
                } else {
                    networkScope.launch {
                        Logger.getLogger("Auto transfer").info(PhotoSyncApp.logInfo + "Start send provider.")
                        PhotoSyncApp.sendProvider?.start()
                    }
                }
            }
        }
    }

    /**
     * The Wake-on-LAN wait. The listeners get [wolHandler] and a call that ends the wait at once:
     * the send screen's Wake-on-LAN Cancel runs it to skip the rest of the countdown.
     */
    private suspend fun waitWoLDelay() {
        // Completed by the runnable handed to the listeners. The await below returns early when
        // that happens; otherwise withTimeoutOrNull gives up after the delay and returns null,
        // which is ignored.
        val skip = CompletableDeferred<Unit>()
        // A new main-looper handler is made for each wait and stored, so the field always refers
        // to the latest one.
        wolHandler = Handler(Looper.getMainLooper())
        // The listeners receive the handler and the runnable; whether and when the runnable is
        // posted is up to them. complete has an effect only the first time, so a run after the
        // timeout, or a second run, changes nothing.
        setCallDelayed(wolHandler!!, Runnable { skip.complete(Unit) })
        // Example: with a 10000 ms delay and no listener running the runnable, the coroutine
        // suspends for 10 s and then continues. If the runnable runs at 3 s, the coroutine
        // continues at 3 s.
        withTimeoutOrNull(PhotoSyncPrefs.getWoLDelay().toLong()) { skip.await() }
    }

    /**
     * Null and already-present listeners are ignored, so registering twice doesn't double every
     * event.
     */
    fun addListener(l: SendListener?) {
        if (l != null && !sendListeners.contains(l)) {
            sendListeners.add(l)
        }
    }

    /**
     * A null activity is ignored. Otherwise the new activity is also pushed to the current shared
     * provider, if there is one.
     */
    fun setSendActivity(a: AppCompatActivity?) {
        if (a != null) {
            sendActivity = a
            PhotoSyncApp.sendProvider?.sendActivity = sendActivity
        }
    }

    /**
     * Removal matches by the class's simple name, not by identity. Every registered listener whose
     * class has the same simple name as l is removed, even a different instance.
     */
    fun removeListener(l: SendListener?) {
        if (l != null) {
            sendListeners.removeIf { listener: SendListener ->
                listener.javaClass.simpleName == l.javaClass.simpleName
            }
        }
    }

    /**
     * Plain fan-out; like most relays below, it keeps no state of its own.
     */
    override fun onUploadProgress(file: MediaFile, percent: Double) {
        for (l in sendListeners) {
            l.onUploadProgress(file, percent)
        }
    }

    /**
     * Only the first listener's answer is returned; with no listeners the result is false.
     */
    override fun isCanceled(): Boolean {
        for (l in sendListeners) {
            return l.isCanceled()
        }
        return false
    }

    override fun onUploadCounterChange(count: Int, total: Int) {
        for (l in sendListeners) {
            l.onUploadCounterChange(count, total)
        }
    }

    /**
     * Only forwards the file; the photo and video counters are raised separately through
     * increaseSentPhotos and increaseSentVideos.
     */
    override fun handleFileUploadSuccess(currentTransfer: MediaFile) {
        for (l in sendListeners) {
            l.handleFileUploadSuccess(currentTransfer)
        }
    }

    /**
     * The name is kept before the fan-out, so later log lines and the finish notification name
     * this device.
     */
    override fun onDeviceNameChange(device: String) {
        receivingDevice = device
        for (l in sendListeners) {
            l.onDeviceNameChange(device)
        }
    }

    override fun onShowTimerWithMessage(message: String, seconds: Int) {
        for (l in sendListeners) {
            l.onShowTimerWithMessage(message, seconds)
        }
    }

    override fun onUpdateTimer(seconds: Int) {
        for (l in sendListeners) {
            l.onUpdateTimer(seconds)
        }
    }

    /**
     * Forwarded to each listener. With no listeners the runnable reaches no one, and waitWoLDelay
     * simply waits out its timeout.
     */
    override fun setCallDelayed(handler: Handler, value: Runnable) {
        for (l in sendListeners) {
            l.setCallDelayed(handler, value)
        }
    }

    override fun onHideTimer() {
        for (l in sendListeners) {
            l.onHideTimer()
        }
    }

    override fun onShowAdditionalInformation(message: String) {
        for (l in sendListeners) {
            l.onShowAdditionalInformation(message)
        }
    }

    override fun onHideAdditionalInformation() {
        for (l in sendListeners) {
            l.onHideAdditionalInformation()
        }
    }

    override fun onStartTransfer() {
        Logger.getLogger(TAG).info(
            PhotoSyncApp.logInfo + String.format(
                "start transfer to %1\$s",
                receivingDevice
            )
        )
        for (l in sendListeners) {
            l.onStartTransfer()
        }
    }

    /**
     * Reached through the SendListener interface, for example from the provider wired up above.
     * The early exits in startTransfer call the listeners directly and skip this method.
     */
    override fun onStopTransfer() {
        Logger.getLogger(TAG).info(
            PhotoSyncApp.logInfo + String.format(
                "stop transfer to %1\$s",
                receivingDevice
            )
        )
        // A finish notification is sent only when the app isn't in the foreground and at least one
        // file went through. For example, 3 photos and 0 videos gives 3 > 0 and notifies.
        if (!Foreground.isForeground() && transferredPhotos + transferredVideos > 0) {
            NotificationHelper.sendFinishNotification(
                transferredPhotos,
                transferredVideos,
                receivingDevice,
                isAutotransfer
            )
        }
        // Only manual and quick transfers that sent something raise the success counter;
        // autotransfers never do.
        if (transferredPhotos + transferredVideos > 0 && !isAutotransfer) {
            PhotoSyncPrefs.increaseSuccessfulTransfers()
        }
        // Listeners are stopped after the notification and counter, and before the album selection
        // is restored.
        for (l in sendListeners) {
            l.onStopTransfer()
        }

        // Puts back the selection that startTransfer saved before switching to "all".
        if (isAutotransfer) {
            PhotoSyncApp.activeAlbumID = saved_active_album_id
            PhotoSyncApp.activeAlbumName = saved_active_album_name

            val activeAutotransfer = PhotoSyncPrefs.getActiveAutotransfer()

            if (activeAutotransfer != null) {
                // Autotransfers with transfertype 0 recheck the queue: files added while this run
                // was sending are picked up 10 s later by addFilesToAutoTransferQueue(0).
                if (activeAutotransfer.transfertype == 0) {
                    // New files might have come in during this autotransfer. Check after a delay of 10 seconds
                    val checkQueue = Runnable {
                        Logger.getLogger("Auto transfer")
                            .info(PhotoSyncApp.logInfo + "Media store changed. New photos?")
                        AutotransferManager.addFilesToAutoTransferQueue(0)
                    }

                    // A one-off single-thread scheduler. Calling shutdown right after schedule
                    // still lets the delayed task run, because a ScheduledThreadPoolExecutor by
                    // default executes already-scheduled delayed tasks after shutdown; the thread
                    // then ends.
                    val scheduler =
                        Executors.newSingleThreadScheduledExecutor()
                    scheduler.schedule(checkQueue, 10, TimeUnit.SECONDS)
                    scheduler.shutdown()
                }
            }

            // Remove files marked for deletion in the background
            if (Foreground.isBackground() && PhotoSyncApp.mediaManagementAvailable) {
                // The delete-marked-files broadcast is sent only for autotransfers, only in the
                // background and only when media management is available.
                val rmFilesIntent = Intent("com.elsavo.photosync.removemarkedfordeletion")
                PhotoSyncApp.appContext.sendBroadcast(rmFilesIntent)
            }
        }
    }

    override fun onThumbnailChange(file: MediaFile) {
        for (l in sendListeners) {
            l.onThumbnailChange(file)
        }
    }

    override fun increaseSentVideos() {
        // Counted before the listeners hear of it; onStopTransfer reads the total.
        transferredVideos++
        for (l in sendListeners) {
            l.increaseSentVideos()
        }
    }

    override fun increaseSentPhotos() {
        // Counted before the listeners hear of it; onStopTransfer reads the total.
        transferredPhotos++
        for (l in sendListeners) {
            l.increaseSentPhotos()
        }
    }

    /**
     * file may be null and is passed through unchanged to each listener.
     */
    override fun onTransferAbortion(file: MediaFile?, message: String) {
        for (l in sendListeners) {
            l.onTransferAbortion(file, message)
        }
    }

    override fun onTransferWarning(file: MediaFile, message: String) {
        for (l in sendListeners) {
            l.onTransferWarning(file, message)
        }
    }

    override fun onStartTransferFile(file: MediaFile) {
        // Logs with the device name last reported through onDeviceNameChange, then fans out.
        Logger.getLogger("Sending")
            .debug(PhotoSyncApp.logInfo + "Start transfer of " + file.filePath + " to " + receivingDevice)
        for (l in sendListeners) {
            l.onStartTransferFile(file)
        }
    }

    companion object {
        /**
         * Logger name used for messages that aren't tagged with a transfer type such as "Quick
         * transfer" or "Auto transfer".
         */
        val TAG: String = "SendManager"
    }
}
